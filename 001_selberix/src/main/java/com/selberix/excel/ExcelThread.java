package com.selberix.excel;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*
* This class implements a worker thread of the pool used in implementing the non-blocking ExcelServer.
* Each worker thread has one buffer used for reading requests from the socket.
* 
* 
*/
public class ExcelThread extends Thread{
	//Constants representing data transfer state
	public final static int GET_OPTION_COUNT=0;
	public final static int GET_COUNT=1;
	public final static int GET_OPTION=2;
	public final static int GET_COMMA=3;
	public final static int TERMINUS=4;
	// I/O byte buffer
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	//The pool object
	private ThreadPool pool;

	//The current key that we're working with, or
	//null if not servicing a key
	private SelectionKey key;
	
	public static ExcelThread open(ThreadPool pool) {
		//Create a new instance of this class
		ExcelThread thread = new ExcelThread();
		
		// attach the uncaught exception handler to this thread
		thread.setUncaughtExceptionHandler(new ExcelThreadExceptionHandler(pool));
		
		//Set the thread pool reference to this thread
		thread.pool = pool;

		return thread;
	}
	
	public synchronized void run() {
		ExcelServer.getLogger().log(Level.FINE,getName() + " is ready");
		//endless loop on run(). Ends when the thread is interrupted.
		while (true) {
			try {
				//Wait to be notified of work to do, unless a key was handed over before this wait
				if (key == null) wait();
			} catch (InterruptedException e) {
				// We'll trust that any interruptions are intended to break us out 
				// of the infinite loop.
				try {
					ExcelServer.getLogger().log(Level.FINE,getName() + ": closing key.channel() because of interrupted exception",e);
					key.channel().close();
				} catch (Exception ex) {
					ExcelServer.getLogger().log(Level.FINE,getName() + ": key.channel().close threw an exception ",ex);
				}
				
				//Return from run method
				break;
			}
			
			//Make log entry
			ExcelServer.getLogger().log(Level.FINE,getName() + " has been awakened");

			// do the actual work of draining the channel
			try {
				drainChannel(key);
			} catch (Exception e) {
				try {
					ExcelServer.getLogger().log(Level.SEVERE,getName() + ": closing channel because of exception on drain channel");
					key.channel().close();
				} catch (Exception ex) {
					ExcelServer.getLogger().log(Level.SEVERE,"Could not close channel:",ex);
				}
				ExcelServer.getLogger().log(Level.SEVERE,getName() + ": drainChannel() threw an exception ",e);
			}
			
			//Return this thread back to the pool
			key = null;
			pool.returnWorker(this);
		}
	}
	
	//Method that releases the thread
	synchronized void serviceChannel(SelectionKey key) {
		//Store key on this thread for future retrieval
		this.key = key;
		//Ensure that server doesn't get any more requests until this request is read in full.
		key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		//Notify thread that it can do work
		notify();
	}
	
	protected void drainChannel(SelectionKey key) throws Exception {
		   //Retrieve the parsing state attached to the key
		    CommState commState=(CommState)key.attachment();
		    
		 
		    //0="get options count"
		    //1="get byte count"
		    //2="get option"
		    //3=","

			//TERMINUS="done"
			
		    ExcelServer.getLogger().log(Level.FINE,getName() + ":reading socket in " + getName());
		    buffer.clear();
		    
		    //Get socket channel from the key
		    SocketChannel socketChannel = ((SocketChannel) key.channel());

		    
			
		    buffer.clear();
		    int count;
		    
		    //Check whether there is anything that can be retrieved from the socket
		    while ((count = socketChannel.read(buffer)) > 0) {
		    	
		    	//Flip the buffer to ready it for reading out the received information
		        buffer.flip();
		        
		        //Read through the buffer
		        while (buffer.hasRemaining()) {
		        	if(commState.state == GET_OPTION_COUNT){
		        		char curr_char=(char)buffer.get();
		        		
		        		//We've reached a comma
			        	if(curr_char == 44){
			        		commState.state=GET_COUNT;
			        		commState.option="";
			        		commState.optionCount=Integer.parseInt(commState.incount);
			        		commState.incount="";
			        		if(commState.optionCount < 0){
			        			throw new IllegalArgumentException("Invalid option count: " + commState.optionCount);
			        		}
			        		
			        	}else{
			        		commState.incount+=curr_char;
			        	}
			        	
		        	} else if(commState.state == GET_COMMA){
		        		char curr_char=(char)buffer.get();
		        		commState.state=GET_COUNT;
		        		
		        		//check for termination
		        		if(commState.optionNum == commState.optionCount && commState.optionCount != 0){
		        			//Mark transaction complete
		        			commState.state=TERMINUS;
		        		}
		        		
		        	} else if(commState.state == GET_COUNT){
		        		char curr_char=(char)buffer.get();

		        		//We've reached a comma
		        		if(curr_char == 44){
		        			commState.state=GET_OPTION;
			        		commState.option="";
			        		commState.countbyte=Integer.parseInt(commState.incount);
			        		commState.incount="";
			        		if(commState.countbyte < 0){
			        			throw new IllegalArgumentException("Invalid byte count: " + commState.countbyte);
			        		}
			        		
			        	}else{
			        		commState.incount+=curr_char;
			        	}
			        	
		        	} else if(commState.state == GET_OPTION){
		        		//Do we still have bytes to get?
		        		if(commState.countbyte != 0){
			        		char curr_char=(char)(buffer.get() & 0xFF);
			        		commState.option+=curr_char;
			        		commState.countbyte--;
		        		}
			        		
			        		if(commState.countbyte == 0){
			        			commState.options.add(commState.option);
			        			commState.option="";
			        			
			        			commState.optionNum++;
			        			commState.state=GET_COMMA;
			        			commState.incount="";
			        		}
			        	
		        	}
		        	
		        	if(commState.state == TERMINUS){
		        		
		        		//Reinitialize option num
		        		commState.optionNum=0;
		        		
		        		StringHolder ret=new StringHolder();
		        		
		        		if(ExcelServer.getLogLevel() >= ExcelServer.LOG_INFO){
		        		}
			        	
				        
			        	//Convert options to array.
			    		String[] options=new String[commState.options.size()];
			    		
			    		//Perform conversion
			    		for(int j=0;j<commState.options.size();j++){
		        			options[j]=commState.options.get(j);
		        		}
			    		
			    		//Reset parsing state for the next request on this channel
			    		commState.options.clear();
			    		commState.state=GET_OPTION_COUNT;
			    		
			    		//Now do the actual transformation.
			    		transform(options,ret);
			    		
			    		//Convert reply
			    	    byte[] replyBytes=new byte[ret.value.length() + 2];
			        	int replyCharacterCount=0;
			        	for(replyCharacterCount=0;replyCharacterCount<ret.value.length();replyCharacterCount++){
			        		//Now cast to byte instead of getting integer code (allows 255)
			        		replyBytes[replyCharacterCount]=(byte)ret.value.charAt(replyCharacterCount);
			        	}
			        	
						//Now append the CR LF terminator
			        	replyBytes[replyCharacterCount++]=13; 
			        	replyBytes[replyCharacterCount]=10;  
			        	
						//Get byte buffer and wrap it around the reply bytes
			    		ByteBuffer reply=ByteBuffer.wrap(replyBytes);
			        	
			        	//now write reply
			        	while (reply.hasRemaining()) {
			        		ExcelServer.getLogger().log(Level.FINE,getName() + " :write reply " + "in " + getName());
			        		socketChannel.write(reply);
			        		this.sleep(1);
			        	}
			    		
		        	}
		        	
		          } // while(buffer.hasRemaining()) {
		      
		        buffer.clear();
		      } // while ((count = socketChannel.read(buffer)) > 0) {
		    ExcelServer.getLogger().log(Level.INFO,getName() + " :count="+count + " in " + getName() + " checking whether to close socket");
		    
		    //This will occur when no more data is available for now
		    if(count == 0){
		    	ExcelServer.getLogger().log(Level.INFO,getName() + " :warning!!! count of 0 in " + getName() + " look for subsequent close");
		    }
		    
		   
		    // client is done with the session
		    if (count<0) {
		    	ExcelServer.getLogger().log(Level.FINE,getName() + " :Close socket" + " in " + getName());
		     
		      //Cancel key
		      key.cancel();
		      
		      //Close socket channel
		      socketChannel.close();
		      return;
		    }

		    // Only do the following if we didn't cancel
		    // the key.  Calling interestOps on a cancelled key
		    // throws an exception
		    // Make the selector aware of the fact that
		    // we're interested in more read ops
		    key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		    
		    //Wake up the selector so it picks up the new interest set
		    key.selector().wakeup();
	}

	/**
	 *@return the key
	 */
	public SelectionKey getKey() {
		return key;
	}

	/**
	 * Helper method that sends data to export
	 * @param options
	 * 
	 */
	public void transform(String options[],StringHolder ret) {

		try {
			ExcelServer.getLogger().log(Level.INFO,getName() + ": entering Export");
			Export.main(options);
			ExcelServer.getLogger().log(Level.INFO,getName() + ": leaving Export");
			ret.value="1";
		}catch(Exception ex){
			ex.printStackTrace();
			ExcelServer.getLogger().log(Level.SEVERE,getName() + ": exception calling Export: ",ex);
			ret.value="0," + ex.toString();
			ExcelServer.getLogger().log(Level.INFO,getName() + ": leaving Export");
		}catch(java.lang.Throwable ex){
			ex.printStackTrace();
			ExcelServer.getLogger().log(Level.SEVERE,getName() + ": fatal exception calling Export: ",ex);
			ret.value="0," + ex.toString();
			ExcelServer.getLogger().log(Level.INFO,getName() + ": leaving Export");
		}

	}
	
	/**
	 * Helper method which configures JDK loggers when necessary
	 * 
	 */
	public static void configJDKLogger(){
		Level logLevelSetting=Level.SEVERE;
		if(ExcelServer.getLogLevel() == ExcelServer.LOG_ERRORS) logLevelSetting=Level.SEVERE;
		else if(ExcelServer.getLogLevel() == ExcelServer.LOG_WARNINGS) logLevelSetting=Level.WARNING;
		else if(ExcelServer.getLogLevel() == ExcelServer.LOG_INFO) logLevelSetting=Level.INFO;
		else if(ExcelServer.getLogLevel() == ExcelServer.LOG_DEBUG) logLevelSetting=Level.FINE;
		else if(ExcelServer.getLogLevel() == ExcelServer.NO_LOGGING) logLevelSetting=Level.OFF;

		//Adjust logging levels of JDK loggers
		Logger.getLogger("org.apache.fop").setLevel(logLevelSetting);
		Logger.getLogger("org.apache.xmlgraphics").setLevel(logLevelSetting);
		
		//Wire fop loggers to log file if log file handler exists
		if(ExcelServer.getFileHandler() != null){
			Logger.getLogger("org.apache.fop").addHandler(ExcelServer.getFileHandler());
			Logger.getLogger("org.apache.xmlgraphics").addHandler(ExcelServer.getFileHandler());

		}
	}
}
