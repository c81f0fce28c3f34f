/*
 * Shows a running clock in an applet and sends periodic UDP beat packets to a server named by
 * applet parameters. init reads the parameters, opens the socket and resolves the host, and start
 * launches a "Clock" thread running run. That thread sends one beat at once, then loops every 500
 * ms: it repaints, advances the counters and sends another beat whenever lRunTime reaches a
 * multiple of BeatInterval seconds. code fills the shared buf and msg_length before each send, and
 * timedraw renders lNow as H:MM:SS. stop ends the loop by clearing thread, and closes the socket.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class OnlineTimerApplet extends Applet implements Runnable
{
	/**
	 * Holds the beat packet built by code(); only the first msg_length bytes are sent.
	 */
	private byte buf[]=new byte[1000];
	private int    msg_length=0;
	private InetAddress hostAddress = null;
	public  DatagramSocket udp_s = null;
	public  String error_msg="";
	private int BeatServerPort ;
	private String BeatServerIp;
	private int BeatInterval;
	/**
	 * run keeps looping only while this is true and thread is still the running thread.
	 */
	private boolean validFlag = false ;
    public boolean isThreadValid()
    {
          return validFlag ;
    }
    public void setThreadValidity(boolean flag)
    {
          validFlag = flag ;
    }	
	
	public String isDisplayClock;
	public String language_type;
	public int di_len=0;
	/**
	 * Displayed time in milliseconds, sent by code() as whole seconds; run advances it only while
	 * SendFlag is true, so the clock stands still after a failed send until a later beat succeeds.
	 */
	public long lNow;
	public long lRunTime=0; // total running time in milliseconds
	public int  serial_no;

	private Thread thread;
	/**
	 * Set true by each successful send and false by any caught exception in run.
	 */
	private boolean SendFlag=true;
	
	public void set_error_msg(String e,String c)
	{
		// Only the exact value "english" selects e; any other language picks c.
		if(language_type.equals("english")) //European type language
		{
			error_msg= e;
		}
		else
		{
			error_msg  = c;
		}
	}
	
	public void init()
	{
			 serial_no=123;
			 thread = null;
   			 lNow=0;
   			 if(lNow>1471228928)
   				lNow=0;
    		 	
        	 language_type=  getParameter("language_type");
        
        	 BeatServerPort = Integer.parseInt(getParameter("BeatServerPort")); 
        	 BeatInterval = Integer.parseInt(getParameter("BeatInterval")); 
        	 BeatServerIp =  getParameter("BeatServerIp");
        	 isDisplayClock  =   getParameter("isDisplayClock");
        	 
        	 // A zero interval would make the modulo in run's beat check divide by zero, so it
        	 // falls back to 7200 seconds.
        	 if(0 == BeatInterval )
        	    	BeatInterval =7200;
 			
        	 // Either failure leaves udp_s or hostAddress null, which makes run skip every send.
        	 try {
        	 	udp_s = new DatagramSocket();
        	 	hostAddress = InetAddress.getByName(BeatServerIp);
  		} 
  		catch(UnknownHostException ex) 
  		{
  			udp_s = null;
            isDisplayClock = "no" ;
  		}  
  		catch(SocketException ex) 
  		{
  			hostAddress = null;	
  			isDisplayClock = "no" ;
  		}
	}
	
	public void paint(Graphics g)
	{
		 timedraw(g);
	}
	public void update(Graphics g)
	{
		 paint(g);
	}
	
	public void timedraw(Graphics g)
	{
		Font f = new Font("myFont",Font.PLAIN,15);
		// For lNow = 3,725,000: hour = 1, rest = 125,000, minute = 2, second = 5, giving
		// "1:02:05"; only minutes and seconds are zero-padded.
		long hour=lNow/(3600*1000);		
   		long rest=lNow-hour*3600*1000;
   		int minute=(int)(rest/(60*1000));
   		int second=(int)((rest-minute*1000*60)/1000);
    	String time_show="";
    		
     	time_show=time_show+hour;
     	if(minute<10)
     		time_show=time_show+":0"+minute;
     	else
     		time_show=time_show+":"+minute;
		if(second<10)
			time_show=time_show+":0"+second;
		else 
			time_show=time_show+":"+second;		
 		g.setColor(Color.white);
 		// update calls paint without clearing, so this box covers the previous digits before the
 		// new text is drawn.
 		g.fill3DRect(0,0,65,15,true);			
		g.setColor(Color.blue);
		g.setFont(f);		
		g.drawString(time_show,2,12);

	}
	

	public void start()   
	{
		set_error_msg
		("If this window is replaced ,please relogin ","\u5982\u679c\u7a97\u53e3\u88ab\u8986\u76d6,\u8bf7\u91cd\u65b0\u767b\u9646");								
		try {
			// The socket is reopened only if the host had resolved in init.
			if (udp_s == null && hostAddress != null)
				udp_s = new DatagramSocket(); // stop() closed it
		}
		catch(SocketException ex)
		{
			udp_s = null;
		}
		thread = new Thread(this,"Clock");
		setThreadValidity(true) ;	
		thread.start();
	}
	
	public void stop()
	{
    	// The running loop sees a different thread on its next check and exits; a send on the
    	// closed socket throws and is caught in run.
    	thread = null;
    	if (udp_s != null)
    		udp_s.close();
    	udp_s = null;
	}
	
	public void run()
	{
         	try 
         	{
         		if((hostAddress != null)&&(udp_s != null)&&(thread == Thread.currentThread()) && isThreadValid() )
         		{
             		// send one beat right away; send failures are only recorded in SendFlag
                   		code() ;
                   		DatagramPacket outpack=new DatagramPacket(buf,msg_length,hostAddress, BeatServerPort);
                   		if (null != outpack)
                   		{
                   		   udp_s.send(outpack);	
                   		   SendFlag=true;
                   		   serial_no++;
                   		}
                   		repaint();
         		}
         	} 
           	catch(IOException ex) 
           	{
           		SendFlag=false;
           	}
           	catch(SecurityException ex) 
          	{
           		SendFlag=false;
           	}
 		// Each pass sleeps 500 ms, so lRunTime always steps by exactly 500.
 		while (thread == Thread.currentThread() && isThreadValid() )
           	{
           		try 
           		{ 
                   		repaint();
                   		Thread.sleep(500);
                   		lRunTime = lRunTime +500 ;
                   		if (SendFlag)
                  			lNow=lNow+500;
                  		// With BeatInterval = 7200 this is true when lRunTime reaches 7,200,000
                  		// ms, that is, every 14,400 passes.
                  		if ( 0 == lRunTime % (BeatInterval * 1000 ) )
                  		{
                  			if((hostAddress != null)&&(udp_s != null))
                  			{
                  				code() ;
                  				DatagramPacket outpack=new DatagramPacket(buf,msg_length,hostAddress, BeatServerPort);
                  				if (null != outpack)
                  				{
                  					udp_s.send(outpack);
                  					SendFlag=true;
                  					serial_no++;
                   				} 
                   			}
                   		}
            		} 
            	 	catch(InterruptedException ex ) 
            	 	{
            	 		SendFlag=false;
             		}
             		catch(IOException ex) 
            	   	{
            	  		SendFlag=false;
            	   	}
            	   	catch(SecurityException ex) 
            	   	{
            	   		SendFlag=false;
            	   	}
          	}
	}
	// Builds the beat packet in buf: two header bytes, then length-prefixed fields
	// (seconds, serial number, two addresses, user name), the whole prefixed by its length.
	public void code()
	{
   		// The cast applies to lNow before the division.
   		int beat1=(int)lNow/1000;
   		int len1=0;
   		int beat2=1;
   		int beat3=100;		
 		String beat4= String.valueOf(beat1);		
 		String beat5="";
 		String beat6="username";
 		String beat7="1.1.1.1";
 		String beat8="1.1.1.1";		
 		byte[] di = new byte[1000];

         	// Both header bytes are fixed: 1 and 100.
         	buf[0]=(byte)beat2;
         	buf[1]=(byte)beat3;     
        
   		buf[2]=(byte)beat4.length();
   		byte b2[]=beat4.getBytes();
   		System.arraycopy(b2,0,buf,3,b2.length);	

   		beat5 = String.valueOf(serial_no);
   		len1=3+b2.length;
   		buf[len1++]=(byte)beat5.length();
   		b2=beat5.getBytes(); 
   		System.arraycopy(b2,0,buf,len1,b2.length);	

   		len1=len1+b2.length;
   		buf[len1++]=(byte)beat7.length();
   		b2=beat7.getBytes();
   		System.arraycopy(b2,0,buf,len1,b2.length);	

   		len1=len1+b2.length;
   		buf[len1++]=(byte)beat8.length();
   		b2=beat8.getBytes();
   		System.arraycopy(b2,0,buf,len1,b2.length);	

   		len1=len1+b2.length;
   		buf[len1++]=(byte)beat6.length();
   		b2=beat6.getBytes();
   		System.arraycopy(b2,0,buf,len1,b2.length);	

   		len1=len1+b2.length;
   		beat5=String.valueOf(len1);
   		int len3=0;
   		di[len3++]=(byte)beat5.length();
   		b2=beat5.getBytes();
   		System.arraycopy(b2,0,di,len3,b2.length);

   		len3=len3+b2.length;
   		int len5=len1+len3;
      		// Copies the body behind the length prefix in di, then the next loop copies the whole
      		// message back into buf from index 0.
      		for(int i=0;i<len5;i++)
         	{
            		if(i>=len3)
               			di[i]=buf[i-len3];
         	}	  	            
         	for(int i=0;i<len5;i++)
         	{
            		buf[i]=di[i];
         	}
         	msg_length=len5;
	}
}
