package com.selberix.excel;

import java.util.ArrayList;

/**
 *
 * This class contains the parsing state used by worker threads for carrying out ExcelServer requests.
 * It is attached to each client channel and holds all intermediate data of a request.
 * 
 */
public class CommState {
	public ArrayList<String> options=new ArrayList<String>();
	public String option="";
	public int optionNum=0;
	public int optionCount=0;
	public String incount="";
	public int state=ExcelThread.GET_OPTION_COUNT;
	public int countbyte=0;


}
