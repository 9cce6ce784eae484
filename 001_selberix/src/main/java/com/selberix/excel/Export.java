package com.selberix.excel;

import java.util.logging.Level;

/**
*
* This class is used to selectively invoke exporting to Excel or xlsx.
* 
* 
*/
public class Export {
	//The primary entry point to this class.
    public static void main(String[] args) throws Exception {
    
    	//Examine options and attempt to pull the type of export
    	String excelType=null;
    	
		for(int i=0;i<args.length;i++){
			if(args[i].equals("-excelType")){
			    i++;
			    excelType=args[i];
			}
		}
		
		//Pass arguments on according to the export type
		if(excelType != null){
			if(excelType.equals("excel")){
				ExportAsExcel.main(args);
			}else if(excelType.equals("xlsx")){
				ExportAsXlsx.main(args);

			}

		}else{
			ExcelServer.getLogger().log(Level.SEVERE,"null excelType");
		}
   }
}
