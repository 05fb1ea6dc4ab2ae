/*
 * TSocket runs one TCP link over Wi-Fi or a hotspot, acting as either server or client. A Handler
 * loop (TWifiSub) polls Wi-Fi state every SpeedWiFi ms, tracks the local IP and Status, and starts
 * probe sends that keep isConnected current. A second loop (TReadSub), started by startConnection,
 * starts a server read every SpeedRead ms. Sends and reads run as AsyncTasks whose integer codes
 * onPostExecute maps to SocketResult and connection events for the listener. Send calls start a
 * task only while isSending is clear, and the read loop only while isReceiving is clear.
 */
package com.quameno.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

import com.quameno.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class TSocket {
    /**
     * Single listener; every callback is null-checked, so events raised before one is set are
     * dropped.
     */
    OnTSocketListener OnTSocketListener = null;
    public boolean DEBUG = false;
    public int ID = 0;
    /**
     * Set true only in WifiChecker when a new local IP appears; CheckSend refuses sends while
     * false, and TReadSub stops reposting once it sees false.
     */
    public boolean Status = false;
    public String MAC;
    public String SSID;
    public String Name;
    private SocketType Type;
    private Context contexty;
    private WifiManager wifiManager;
    private CountDownTimer CT1;
    private String HIP;
    private int Port = -1;
    private String MeIP = null;
    /**
     * Last reported link state; changes are paired with onConnectionChanged, except in setPort,
     * which clears it silently.
     */
    private boolean isConnected = false;
    private Socket socketConnect;
    public boolean isSendMeIP = false;
    private AudioTrack audioTrack = null;
    public boolean isPlayAudio = false;
    public boolean isWiFiChecker = false;
    
    
    
    /**
     * TWifiSub refreshes Wi-Fi state and, for a server, may start a probe SendSocket; it reposts
     * itself only while isWiFiChecker is true.
     */
    private Handler TWiFi = new Handler();
    private int SpeedWiFi = 5000;
    private Runnable TWifiSub = new Runnable() {
		@Override
		public void run() {        	
			
			WifiChecker();
			
			boolean sendConnected =isConnected;
			boolean sendIt = false;        	
			
        	if(Type == SocketType.SERVER) {
        		
        		// A missing or unconnected peer clears isSending so the probe can run; an idle
        		// connected peer clears Msg so the probe carries no old text. While a send runs,
        		// no probe starts.
        		if(ClientSocket == null)
					{isSending=false;sendIt=true;}
				else if (!ClientSocket.isConnected())
					{isSending=false;sendIt=true;}
				else if (!isSending)
					{Msg = null;sendIt=true;}
				
				// A server learns HIP only when ReceiveSocket accepts a client. On the server path
				// SendSocket returns 0 when isSending is false, so a connected peer yields DONE
				// and onConnectionChanged(true).
				if(sendIt && HIP != null && getPort()>0) {
					new SendSocket().execute(0); 		        		
		        } 
        	}
        	

        	if(isWiFiChecker) TWiFi.postDelayed(this,SpeedWiFi);

		}
    };
    
    private Handler TRead = new Handler();
    private int SpeedRead = 1000;
    public boolean isExit = false;
	/**
	 * If Status is false when this fires it does not repost, so the loop must be restarted with
	 * startConnection.
	 */
	private Runnable TReadSub = new Runnable() {
		@Override
		public void run() {
			if (Status) {
			// CheckRead passes only for a server, so for a client each tick just shows debug code
			// 1 and reposts.
			if (!isReceiving) if (Type == SocketType.SERVER || Type == SocketType.CLIENT) Read();
			TRead.postDelayed(this,SpeedRead);
			}
		}
    };    
      
    private boolean isConnectedSocket = false;
    private Handler TSocketConnect = new Handler();    
    /**
     * While Wi-Fi is on, connects socketConnect to HIP:Port within timeout ms and retries every
     * 1000 ms on any connect failure; with Wi-Fi off it neither connects nor retries.
     */
    private Runnable TSocketConnectSub = new Runnable() {
		@Override
		public void run() {
        	try {
        		if (isWifi) {
	               isConnectedSocket = false;
	               socketConnect = new Socket();
	               
	               InetSocketAddress socketAddr = new InetSocketAddress(HIP,Port);
	               socketConnect.connect(socketAddr,timeout);
	               isConnectedSocket = true;
        		}
            } catch (UnknownHostException e1) {
	            	TSocketConnect.postDelayed(this,1000);
            } catch (IOException e1) {
            		TSocketConnect.postDelayed(this,1000);
            }
		}
	};
   
   /**
    * Payload slots: SendSocket writes the first non-null one in the order Msg, filo, img,
    * byteData, and onPostExecute clears all four.
    */
   private String Msg = null;
   private String[] filo = null;
   private Bitmap img = null;
   private byte[] byteData = null;
   
   /**
    * Pause in ms after each successful write, taken inside the background task; a negative value
    * skips it.
    */
   public int SendDuration = 0;
   public int timeout = 1500;	   
   /**
    * Set by Send calls and cleared in SendSocket.onPostExecute; SendSocket treats false as a probe
    * that writes nothing.
    */
   public boolean isSending = false;
   private ServerSocket serverSocket = null;
   /**
    * For a client, its connection to HIP:Port; for a server, the peer from serverSocket.accept().
    */
   private Socket ClientSocket;


   private String ReceivedData = null;
   private byte[] ReceivedAudio = null;
   public boolean isReceiving = false;
   private int PlaysampleRate = 0;
   
   /**
    * Both tasks return 1 (NO_WIFI) at once while this is false.
    */
   private boolean isWifi = false;
   
   public enum SocketType {
		SERVER,
	    CLIENT
		}
   public enum SocketResult {
	    DONE,
	    NOT_SENT,
	    NOT_READ,
	    UNKNOWN_ERROR,
	    LOST,
	    NO_WIFI
		}
   		


	public interface OnTSocketListener {
		public abstract void onCompleted(TSocket sender,SocketResult result);
		public abstract void onConnectionChanged(TSocket sender,boolean connected);
		public abstract void onReceivedData(TSocket sender, String Data);
		public abstract void onWifiChanged(TSocket sender, String IP, boolean ON);		
	}
	
	public void setOnTSocketListener(OnTSocketListener listener) {
		this.OnTSocketListener = listener;
	}
	
	private void Completed(SocketResult result) {
		if(OnTSocketListener!=null) OnTSocketListener.onCompleted(this,result);
	}
	
	private void ConnectionChanged (boolean connected) {
		if(OnTSocketListener!=null) OnTSocketListener.onConnectionChanged(this,connected);
	}
	
	/**
	 * ReceivedData is cleared after delivery, so one text is never delivered twice.
	 */
	private void Received() {
		if(ReceivedData!=null && OnTSocketListener!=null) {
			OnTSocketListener.onReceivedData(this,ReceivedData); ReceivedData = null;
			
			}
	}
	
	private void WifiChanged() {
		if(OnTSocketListener!=null) OnTSocketListener.onWifiChanged(this,MeIP,isWifi);
	}


   public interface OnTSocketReceiveDatatListener {
	   public abstract void onReceivedData(TSocket sender, String Data);
	}
    
    
		    public TSocket(Context context, SocketType type) {
		        this(context, type, -1,null,true);
		    }

		    public TSocket(Context context, SocketType type, boolean autoConnectIP) {
		        this(context, type, -1,null,autoConnectIP);
		    }
		    
		    public TSocket(Context context, SocketType type, int port,boolean autoConnectIP) {
		        this(context, type, port,null,autoConnectIP);
		    }
		    
		    /**
		     * Also stores the application context in the static Utils.AppContext for use
		     * elsewhere.
		     */
		    public TSocket(Context context, SocketType type, int port, String hostIp,boolean autoConnectIP) {		        
		        contexty = context;
		        Utils.AppContext = context.getApplicationContext();
		        wifiManager = (WifiManager) contexty.getSystemService(Context.WIFI_SERVICE);
		        INI(type,port,hostIp,autoConnectIP);
		    }
		    
		    private void INI(SocketType type, int port, String hostIp,boolean autoConnectIP){		    	
			    Type = type;
			    set(hostIp,port);
				setWiFiChecker(autoConnectIP);				
		    }
		    
		    private void setMeIP(String MeIP) {
		    	this.MeIP = MeIP;
		    }
		    
		    public String getMeIP(){		    	
		    	return MeIP;
		    }

		    /**
		     * The if covers both branches, so posting or removing happens only when the flag
		     * changes. Since close() removes callbacks without clearing the flag, a later
		     * setWiFiChecker(true) posts nothing.
		     */
		    public void setWiFiChecker(boolean isWiFiChecker) {
		    	if(this.isWiFiChecker!=isWiFiChecker) 		    		
		    		if(isWiFiChecker) TWiFi.postDelayed(TWifiSub,0);
		    		else TWiFi.removeCallbacksAndMessages(null);
		    	this.isWiFiChecker=isWiFiChecker;
		    }
		    
		    private void WifiChecker() {
		    	
		    	// If the reflective getWifiApState call fails, wifiState stays -1 and only
		    	// isWifiEnabled decides.
		    	int wifiState = -1;
		    	try {
					wifiState = (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				        
		        // 13 = hotspot enabled
		        boolean isWifi = wifiState == 13 || wifiManager.isWifiEnabled();
		        
				if (isWifi) {
					if(this.isWifi!=isWifi) {
						this.isWifi=isWifi;
						}
					
					// Status and onWifiChanged follow a change of local IP, not the switch itself:
					// Wi-Fi on with no IP yet reports nothing, and an unchanged IP is not reported
					// again.
					String MeIP = Utils.getWifiApIpAddress();
					
					if (MeIP!=null && !MeIP.equals(this.MeIP)) {
		        		setMeIP(MeIP);		        		
		        		SSID = wifiManager.getConnectionInfo().getSSID();
		        		Status = true;
		        		WifiChanged();
		        		}
				}
				else {
					
					// Going off clears MeIP and fires onWifiChanged, so the same IP seen again
					// later counts as new.
					if(this.isWifi!=isWifi) {
						this.isWifi=isWifi;
						setMeIP(null);
						WifiChanged();
					}
					
					if (!isWifi) {
						
						// Losing Wi-Fi reports the link down, and a server drops its peer so the
						// next read accepts a new one.
						if (isConnected) {
							isConnected = false;
							ConnectionChanged(isConnected);	            
							}
						
						if (Type == SocketType.SERVER) {
							ClientSocket = null;
						}
					}
					}

		    }
		    
		    public void Send(String Msg, int SecondsSubtract) {
		    	Send(Msg,SecondsSubtract,false);
		    }
		    
		    public void Send(String Msg) {
		    	Send(Msg,1,false);
		    }
		    
		    /**
		     * SecondsSubtract of 1 sends once now; any other value calls SendMsg on each 500 ms
		     * tick of a SecondsSubtract*500 ms timer, e.g. 4 gives a 2000 ms window. Ticks that
		     * find a send still running are refused by CheckSend.
		     */
		    public void Send(final String Message, int SecondsSubtract, boolean isEmpty) {
		    	if (SecondsSubtract != 1){
		            	CT1 = new CountDownTimer(SecondsSubtract * 500, 500) {

		            	    public void onTick(long millisUntilFinished) {
		            	    	SendMsg(Message);
		            	    }

		            	    public void onFinish() {
		            	    }
		            	 }.start();
		            	} else {
		            		SendMsg(Message);
		            	}		 
		    }
		    
		    /**
		     * A null message or a failed CheckSend sends nothing and raises no callback.
		     */
		    private void SendMsg(String Message) {
		    	if (CheckSend()) {
		    		if (Message!=null) {
		        		isExit = false;
			        	Msg = Message;
			    		isSending = true;
		            	new SendSocket().execute(0);
		            	}
		        	}
		    }
		    
		    /**
		     * Filo holds a directory and a file name, read as new File(Filo[0], Filo[1]) when the
		     * task runs.
		     */
		    public void Send(String[] Filo) {
		    	if (CheckSend()) {
		    		if (Filo!=null) {
			        	this.filo = Filo;
			    		isSending = true;
		            	new SendSocket().execute(0);
		            	}
		        	}
		    }
		    
		    public void Send(Bitmap Img) {
		    	if (CheckSend()) {
		    		if (Img!=null) {
			        	this.img = Img;
			    		isSending = true;
		            	new SendSocket().execute(0);
		            	}
		        	}
		    }
		    
		    public void Send(byte[] bytes) {
		    	if (CheckSend()) {
		    		if (bytes!=null) {
			        	byteData = bytes;
			    		isSending = true;
		            	new SendSocket().execute(0);
		            	}
		        	}
		    }
		    
		    /**
		     * A server needs only Status and no running send, as its target is the accepted peer;
		     * a client also needs a host and a port other than -1. A running send fails without a
		     * debug toast.
		     */
		    private boolean CheckSend() {
		    	if (Status) {
			    	if (!isSending) {
						if(Type == SocketType.SERVER) {		
							return true;
						}
						else if(Type == SocketType.CLIENT) {
							if(HIP != null) {
								if(getPort() != -1) {
									return true;
								} else 
									DebugIt(3);
							} else 
								DebugIt(2);
						}
					}
		    	} else
		    		DebugIt(4);
		    	return false;
		    }
		    
		    private boolean CheckRead() {
		    	if (!isReceiving) {
					if(Type == SocketType.SERVER) {		
						if(getPort() != -1) {
							return true;
						} else 
							DebugIt(3);
					} else 
						DebugIt(1);
				}
		    	return false;
		    }
		    
		    private void Read() {
		    	if (CheckRead()) {
		    		isExit = false;
			    	isReceiving = true;
	            	new ReceiveSocket().execute(0);	
		    	}
		    }
		    
		    private void ReadAudio() {
		    	if (CheckRead()) {
		    		isExit = false;
			    	isReceiving = true;
			    	playAudio();
	            	new ReceiveSocket().execute(0);	
		    	}
		    }
		    /**
		     * Set by Ping and cleared in onPostExecute; makes SendSocket close a connected socket
		     * instead of writing.
		     */
		    private boolean isPing = false;

			/**
			 * Result codes: 0 done or probe, 1 no Wi-Fi, 2 lost, 3 write failed, 4 unknown host,
			 * failed compression or no payload, 6 no server socket or failed client connect. Code
			 * 6 has no SocketResult and only marks the link down.
			 */
			private class SendSocket extends AsyncTask<Integer, Integer, Integer> {
				@Override
				protected Integer doInBackground(Integer... Empty) {
					
					if(isWifi) {
					try {
						final boolean isConnectedBefore =isConnected;
				/**
				* Check if we're connected (client)
				*/
								
					if (ClientSocket!=null)
						if (!ClientSocket.isConnected()) ClientSocket = null;
								
				/**
				* Check if the serverSocket is created (server)
				*/
				if(Type == SocketType.SERVER) {                	
					if(serverSocket == null) return 6;
				}
						else if(Type == SocketType.CLIENT) {
				/**
				* Check if we have client socket already...
				*/
						if(ClientSocket == null) {                	
				/**
				* If we don't have then we have to connect
				*/
								if(HIP != null) {
		
									// A fresh connect for a probe or ping returns 0 at once; a
									// pending payload goes on to be written below.
									ClientSocket = new Socket();
									// The 200 ms timeout bounds reads; the connect waits up to
									// timeout ms. Connect errors are only printed and show up as
									// isConnected() false.
									ClientSocket.setSoTimeout(200); // set the timeout
									InetSocketAddress socketAddr = new InetSocketAddress(HIP,getPort());
									try {
										ClientSocket.connect(socketAddr,timeout);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									if(!ClientSocket.isConnected()) {ClientSocket = null; return 6;}
									else if(!isSending) return 0;
		
									} 
													
								}
						}
							Socket socket = ClientSocket;
							if(socket!=null) {
								if(socket.isConnected()) {
										// A ping only confirms that a connected socket exists,
										// then closes and drops it, so the next send connects anew.
										if(isPing) {
											socket.close();
											ClientSocket = null;
											return 0;
										}
						            		
											try {
												if(isSending) {					            			
													
													DataOutputStream o = new DataOutputStream(socket.getOutputStream());
					                    			if (Msg !=null){					                
						                                    if(isSendMeIP){
						                                        // Example: with isSendMeIP set, text "X" becomes
						                                        // "#TIMES", the current millis, "#IPADDRESS", MeIP,
						                                        // then "X".
						                                        Msg = "#TIMES"+String.valueOf(System.currentTimeMillis())+ "#IPADDRESS"+MeIP+Msg;}					               				
						            					// writeUTF sends a 2-byte length then modified
						            					// UTF-8, so text over 65535 encoded bytes throws and
						            					// yields 3 (NOT_SENT).
						            					o.writeUTF(Msg);					            					
						            					o.flush();
						            					
						            					if (SendDuration>=0) Thread.sleep(SendDuration);              					
						            					
						            					return 0;
					                        } else if (filo!=null){
							                            // The whole file is read into memory first. A
							                            // 120-byte file "a.txt" in "/data" gets the header
							                            // "#FILE120#0/data#1a.txt", then the 120 raw bytes.
							                            byte[] bytearray  = getBytesFromFile(new File(filo[0],filo[1]));					                
						            					o.writeUTF("#FILE"+ bytearray.length+"#0" +filo[0]+"#1"+filo[1]);                    
						            					o.write(bytearray);
						            					o.flush();	
						            					
						            					if (SendDuration>=0) Thread.sleep(SendDuration);
						            					
						            					return 0;
							                    
					                     } else if (img!=null) {
						            		   // JPEG at quality 50 goes straight onto the stream
						            		   // with no length header; compress returning false
						            		   // gives 4.
						            		   boolean isCompressed = img.compress(Bitmap.CompressFormat.JPEG, 50, o);
						            		   if (isCompressed){
						            			   if (SendDuration>=0) Thread.sleep(SendDuration);
						                       		return 0;
						                       	} 
						            		   else {
						                       		return 4;
						                       	}
						              } else if (byteData!=null) {
						            	  	// Raw bytes with no header, so nothing in the stream
						            	  	// marks their length.
						            	  	o.write(byteData);
					            					o.flush();					            					
					            					
					            					if (SendDuration>=0) Thread.sleep(SendDuration);
						            				
					            					
					            					return 0;			
					            		
					            		} else return 4;
					            		
											} else {
												return 0;
							    			}					    			
											
										}catch (UnknownHostException e1) {											
						            		return 4;
				                    }  catch (IOException e1) {
				                    	// Write errors give 3, after which onPostExecute closes
				                    	// the socket through stopConnection.
				                    	return 3;
									} catch (InterruptedException e) {
										return 2;
									}		
								
				            }
							else 
								return 2;
							
							} 
							else {
								return 2;				            	
				            	
							}
					
							} catch (UnknownHostException e) {
	                            return 4;
	                    } catch (IOException e1) {
	                    	// Errors outside the write, such as closing during a ping, count as
	                    	// lost.
	                    	return 2;
	                    } 
				       } else {
				            return 1; // Error with the Wifi
				       } 
		   
				}             

				@Override
				protected void onPostExecute(Integer Num) {					
					// Runs on the UI thread; clearing the slots and isSending here is what lets
					// the next Send pass CheckSend.
					Msg = null;
					filo = null;
					img = null;
					byteData = null;
					isPing = false;
					isSending =false;
					if (Num == 1) {
						Completed(SocketResult.NO_WIFI);
						if (isConnected) {
	                    	isConnected = false;
	                    	ConnectionChanged(isConnected);
	                    }
					}
					else if (Num == 2) Completed(SocketResult.LOST);
					else if (Num == 3) Completed(SocketResult.NOT_SENT);
					else if (Num == 4) Completed(SocketResult.UNKNOWN_ERROR);
					else if (Num == 0) {
						Completed(SocketResult.DONE);
						if (!isConnected) {
	                    	isConnected = true;
	                    	ConnectionChanged(isConnected);
	                    	}
					}
					
					// Any non-zero code, 6 included, marks the link down; codes 3 and 4 first
					// close the socket.
					if (Num!= 0) {			            	
		            	if (isConnected) {
		            		if (Num == 3 || Num == 4) stopConnection();             	
		            	}
		            	if (isConnected) {
		            		isConnected = false;
		            		ConnectionChanged(isConnected);
		            	}
		            } if (Num == 0) if (!isConnected) {
		            	isConnected = true;
		            	ConnectionChanged(isConnected);
		            }
						
				}   

		        @Override
		        protected void onProgressUpdate(Integer... progress) {
		        }
				
		    }
			
			/**
			 * Server-side read; codes: 0 done with or without data, 1 no Wi-Fi, 2 lost, 3 read
			 * failed, 4 unknown host.
			 */
			public class ReceiveSocket extends AsyncTask<Integer, Integer, Integer> {    	
		        @Override
		        protected Integer doInBackground(Integer... mFiles) {
		        	
		        	if(isWifi) {
		                    try {
		                        	if (ClientSocket==null) {
		                            	// serverSocket has a 1 ms accept timeout, so with no
		                            	// client waiting accept throws and the task reports 2
		                            	// (LOST); a null serverSocket ends the same way.
		                            	ClientSocket = serverSocket.accept();
		                            }
		                            if (ClientSocket!=null) {
		                                try {
		                                    DataInputStream Stream = new DataInputStream(ClientSocket.getInputStream());
		                                    // The peer address becomes HIP, which lets TWifiSub
		                                    // start probes for a server.
		                                    HIP = ClientSocket.getInetAddress().getHostAddress();
		                                    // Reads only when bytes are already buffered;
		                                    // otherwise it returns 0 without data, so an idle peer
		                                    // still counts as connected.
		                                    if(Stream.available()>0 && Type == SocketType.SERVER) {
		                    			
		                        			ReceivedData = null;
		                                	// readUTF reads what the client's writeUTF sent: a 2-byte
		                                	// length, then the text; it blocks until all has come.
		                                	ReceivedData = Stream.readUTF();
		                                	
		                                        
		                                        return 0;
		                                    } else
		                                        return 0;                                    
		                            
		                                } catch (UnknownHostException e) {
		                                    // Error, no connection
		                                    return 4;
		                                } catch (Exception e) {
		                                    return 3;
		                                } 		                                
		                            } else {                        	
		                                return 2;
		                            }
		                        } catch (Exception e) {
		                            return 2;
		                        }	        			
		        		   } else {
		        			   return 1;
		        		   }
		        }

		        /**
		         * Once the thread is completed, execute this
		         */

		        @Override
		        protected void onPostExecute(Integer num) {            
		            // Only code 1 marks the link down here; codes 2, 3 and 4 just report their
		            // result.
		            if (num == 1) {
		            	Completed(SocketResult.NO_WIFI);
		            	if (isConnected) {
		            		isConnected = false;
		            		ConnectionChanged(isConnected);
		            	}
				    } else if (num == 2) {
		            	Completed(SocketResult.LOST);
		            } else if (num == 3) {
		            	Completed(SocketResult.NOT_READ);
		            } else if (num == 4) {
		            	Completed(SocketResult.UNKNOWN_ERROR);
		                } else if (num == 0) {
		                	Completed(SocketResult.DONE);
		                	if (Type == SocketType.SERVER) Received();

		                	if (!isConnected) {
		                		isConnected = true;
		                		ConnectionChanged(isConnected);
		                	}
		                }
		            
		        		// Clearing isReceiving lets the next TReadSub tick start another read.
		        		isExit = true;
			        	isReceiving = false;
			        	
		            }
		        
		        

		        @Override
		        protected void onProgressUpdate(Integer... progress) {
		        }
		    }

			public void Connect() {
			}
		    
		    public void Disconnect() {
			}
		    
		    public int getPort() {
				return Port;
			}
	
			/**
			 * A server with a positive new port closes the old ServerSocket and binds a new one
			 * with a 1 ms accept timeout; bind errors only raise debug code 5. A client drops its
			 * socket and, if HIP is set, starts a SendSocket that tries to connect. A port of 0 or
			 * below is only stored.
			 */
			public void setPort(int newPort) {
			    if(Port != newPort) {
			        isConnected = false;
			        Port = newPort;
			        if(Port>0) {
		            if(Type == SocketType.SERVER) {
		                    try {
		                    	if (serverSocket!=null) serverSocket.close();
		                    	serverSocket = new ServerSocket(newPort);
		                    	serverSocket.setSoTimeout(1);
		                    } catch(IOException e) {
		                    	DebugIt(5);
		                    }
		            } else
		            if(Type == SocketType.CLIENT) {
		            	if(HIP!=null) {
		            		ClientSocket = null;
		            		new SendSocket().execute(0);
		            	} else
		                	ClientSocket = null;
		            }
			    	}
		    	}
		    }
	
			public String getHostIP() {
				return HIP;
			}
	
			/**
			 * Only stores the host; nothing reconnects until the port changes or a send connects.
			 */
			public void setHostIP(String newHostIP) {
				HIP = newHostIP;
			}
	
			/**
			 * The host is set first so setPort's client reconnect sees the new host.
			 */
			public void set(String newHostIP, int newPort) {
				setHostIP(newHostIP);
				setPort(newPort);
			}
	
			public void setPlay(int sampleRate) {
				PlaysampleRate = sampleRate;
			}
	        
			/**
			 * Pinging a connected socket closes and drops it with DONE; a client without a socket
			 * connects and stays connected, since a fresh connect returns 0 before the ping check.
			 */
			public void Ping() {
				if (CheckSend()) {
					isPing = true;
	            	new SendSocket().execute(0);
	            	}				
			}

			
			/**
			 * Linger of 1 s makes close wait up to a second for unsent data. With no socket, the
			 * resulting NullPointerException is caught and nothing changes.
			 */
			public void stopConnection() {
				try {
					ClientSocket.setSoLinger(true, 1);

					while (!ClientSocket.isClosed())
						ClientSocket.close();
					ClientSocket = null;

				} catch (Exception e) {}		
			}
			
			public void startConnection() {
				TRead.postDelayed(TReadSub,0);		
			}
			
			/**
			 * This stops the WiFi checker and the read loop and closes the link; startConnection
			 * starts the read loop again.
			 */
			public void close() {
				TWiFi.removeCallbacksAndMessages(null);
				TRead.removeCallbacksAndMessages(null);
				stopConnection();
				// After this, server reads end in LOST unless setPort is given a different port,
				// which rebinds.
				if (Type == TSocket.SocketType.SERVER) {
					closeServerSocket();
				}		
			}
			
			private void closeServerSocket() {
				try {                		
	        		if (serverSocket != null) serverSocket.close();
	    		} catch (Exception e) {}   
			}
		
		/**
		 * Shows a toast for codes 0 to 5 only when DEBUG is true; other codes show nothing.
		 */
		private void DebugIt(int Msg) {
			if (DEBUG) {
				switch (Msg) {
				case 0:
					Toast.makeText(contexty.getApplicationContext(), "Connection not established.\nWifi disabled.", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(contexty.getApplicationContext(), "Wrong socket type", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(contexty.getApplicationContext(), "No HostIP", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(contexty.getApplicationContext(), "No Port", Toast.LENGTH_SHORT).show();
					break;				
				case 4:
					Toast.makeText(contexty.getApplicationContext(), "Socket not ready", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(contexty.getApplicationContext(), "Socket not created", Toast.LENGTH_SHORT).show();
					break;
					
					}
				}
		}
		
		/**
		 * Sizes the array from file.length(); read may return fewer bytes, so the loop advances
		 * offset until the array is full or the stream ends, and a short read throws.
		 */
		public static byte[] getBytesFromFile(File file) throws IOException {
	        InputStream is = new FileInputStream(file);
	        
	        long length = file.length();
	        
	        // Create the byte array to hold the data
	        byte[] bytes = new byte[(int)length];
	        
	        // Read in the bytes
	        int offset = 0;
	        int numRead = 0;
	        while (offset < bytes.length
	               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	            offset += numRead;
	        }
	        
	        // Ensure all the bytes have been read in
	        if (offset < bytes.length) {
	            throw new IOException("Could not completely read file "+file.getName());
	        }
	        
	        // Close the input stream and return bytes
	        is.close();
	        return bytes;
	    }

		private void playAudio() {
		}

		private void stopAudio() {
		}
}
