package net.zenvalin.android.conn;

import android.app.Service;
import android.content.Intent;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.base.core.sys.time.Clock;
import lib.base.core.util.CryptoUtil;
import lib.base.core.util.MRet;
import net.zenvalin.android.clnt.command.AuthenticateCommand;
import net.zenvalin.android.clnt.command.CancelToken;
import net.zenvalin.store.Command;
import net.zenvalin.android.clnt.command.UpdateCommand;
import net.zenvalin.android.client.common.ClientApp;
import net.zenvalin.android.client.common.FileStore;
import net.zenvalin.android.client.common.ScreenState;
import net.zenvalin.android.client.view.SFLSendFileNotiActivity;
import net.zenvalin.android.response.LoginResponse;
import net.zenvalin.android.response.StatusResponse;
import net.zenvalin.android.response.UpdateResponse;
import net.zenvalin.auth.AuthSession;
import net.zenvalin.core.Response;
import net.zenvalin.protocol.CommandParam;
import net.zenvalin.protocol.CommandParser;
import net.zenvalin.protocol.CommandType;
import net.zenvalin.store.ContentType;
import net.zenvalin.protocol.MessageKind;
import net.zenvalin.protocol.ProtocolMessage;
import net.zenvalin.protocol.TransferInfo;

//
//	class that deals with individual transfer connection and protocol
public class TransferWorker extends ServiceTaskThread
{
	static Hashtable <String, ConnectionInfo> sessionCache = new Hashtable <String, ConnectionInfo>();
	static Object cacheLock = new Object();
	
	TransferWorker(Service service, BlockingQueue pendingQueue, BlockingQueue doneQueue,
					CancelToken connection)
	{
		super(service);
		this.pendingQueue = pendingQueue;
		this.doneQueue = doneQueue;
		this.connection = connection;
	}
	
	@Override
	protected boolean isCancelled()
	{
		return (null != connection && connection.isCancelled());
	}
	
	BlockingQueue pendingQueue = null;
	BlockingQueue doneQueue = null;
	CancelToken connection = null;	//optional, used to cancel the worker
	TransferItem currentTransfer = null;
	
	//following are common object that will be require
	ProtocolMessage requestMessage = new ProtocolMessage();
	CommandParser responseParser = new CommandParser();
	
	String cryptoKey = "";
	
	@Override
	public void run()
	{
		if(null==pendingQueue || null==doneQueue) return;
		while(true)
		{
			try
			{
				MRet mRet = MRet.MRET_SUCCESS;
				int waitId = 0;
				StringBuffer upid = new StringBuffer();
				boolean currentAllowContext = false;
				
				//try to get incoming connection request
				if(isCancelled()) return;
				while(null == currentTransfer)
				{
					//wait until we got thus queue for next one!
					try { currentTransfer = (TransferItem)pendingQueue.poll(3000, TimeUnit.MILLISECONDS); } catch(Exception ex) { }
					if(isCancelled()) break;
				}
				if(null == currentTransfer) continue;
				
				//we got object and now start communication
				try
				{
					if(currentTransfer.needsConnect())
					{
						//when connecting fails, put it back into queue
						if(!currentTransfer.connect(30000, 30000) && pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
							currentTransfer = null;
						continue;
					}
					
					//try to receive header
					mRet = receiveWithRetry(currentTransfer.getChannel(), requestMessage, ContentType.TEXT, MessageKind.COMMAND, 20000, 5000);
					if((MRet.MRET_SUCCESS==mRet) && responseParser.parse(requestMessage.getBody()))
					{
						if(CommandType.SETCROSSENCKEY == responseParser.getCommand())
						{
							cryptoKey = "";
							CommandParam crossKeyParam = responseParser.getParam(0);
							if(null!=crossKeyParam)
							{
								cryptoKey = crossKeyParam.getName();
								String otherUpid = crossKeyParam.getValue();
								upid.delete(0, upid.length());
								if(!otherUpid.isEmpty() && ClientApp.getInstance().getAccount().getUpid(upid, null) && otherUpid.compareToIgnoreCase(upid.toString())!=0)
								{
									messageBuilder.setMessage("Invalid UPID");
									messageBuilder.setResult(MRet.MRET_ERR_INVALID_UPID.getValue());
									requestMessage.setBody(messageBuilder.toJson());
									mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
									continue;
								}
							}
							if(cryptoKey.isEmpty())
							{
								currentTransfer.close();
								currentTransfer = null;
								continue;
							}
							CommandParam verParam = responseParser.getParam(1);
							if(null!=verParam)
							{
								long reqVer = 0;
								try { reqVer = Long.parseLong(verParam.getName()); } catch(Exception ex) { }
								//local account data is older than requested, refresh it from the authentication server
								if(ClientApp.getInstance().getAccount().getRevision() < reqVer)
								{
									if(null==session)
									{
										session = new AuthSession();
										session.open(ClientApp.getInstance().getAuthHost(), ClientApp.getInstance().getAuthPort());
									}
									long cacheId = ClientApp.getInstance().getAccount().getCacheId();
									String myUpid = ClientApp.getInstance().getAccount().getUserId();
									Command cmdUpdate = (cacheId>=0) ? new UpdateCommand(session, myUpid, cacheId) :
																			new UpdateCommand(session, myUpid);
									cmdUpdate.setCancelToken(connection);
									boolean commandAllowContext = false;
									try
									{
										commandAllowContext = isAllowedContext(getService());
										cmdUpdate.execute();
									}
									finally
									{
										if(commandAllowContext)
											onRetry();
									}
									Response cmdResponse = (Response)cmdUpdate.getResponse();
									if(!(cmdResponse instanceof UpdateResponse))
									{
										messageBuilder.setMessage("Fail to communicate to Authentication server");
										messageBuilder.setResult(MRet.MRET_ERR_FAIL.getValue());
										requestMessage.setBody(messageBuilder.toJson());
										mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
										continue;
									}
									UpdateResponse authenticateResp = (UpdateResponse)cmdResponse;
									if(MRet.MRET_SUCCESS.getValue()!= authenticateResp.getResult())
									{
										messageBuilder.setMessage("Fail to communicate to Authentication server");
										messageBuilder.setResult(MRet.MRET_ERR_FAIL.getValue());
										requestMessage.setBody(messageBuilder.toJson());
										mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
										continue;
									}
									
									String keyMaterial = ClientApp.getInstance().getAccount().getPasswordHash();
									String newHashKeyStr = CryptoUtil.decrypt(authenticateResp.getEncryptedKey(), keyMaterial, false);
									String password = new String(CryptoUtil.decodeBytes(newHashKeyStr));
									ClientApp.getInstance().getAccount().setPassword(password);
									boolean writeNeeded = false;
									
									if(!authenticateResp.getEncryptedKeyMaterial().isEmpty())
									{
										String newKeyMaterial = CryptoUtil.decrypt(authenticateResp.getEncryptedKeyMaterial(), ClientApp.getInstance().getAccount().getKeyMaterial(), false);
										ClientApp.getInstance().getAccount().setKeyMaterial(newKeyMaterial);
										ClientApp.getInstance().getAccount().save();
									}
									if(!authenticateResp.getEncryptedRevision().isEmpty())
									{
										String newSalt = CryptoUtil.decrypt(authenticateResp.getEncryptedRevision(), ClientApp.getInstance().getAccount().getKeyMaterial(), false);
										try
										{
											ClientApp.getInstance().getAccount().setRevision(Long.parseLong(newSalt));
											writeNeeded = true;
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
										}
									}
									if(authenticateResp.getRevision()>=0)
									{
										writeNeeded = true;
										ClientApp.getInstance().getAccount().setRevision(authenticateResp.getRevision());
									}
									if(writeNeeded)
										ClientApp.getInstance().getAccount().save();
									currentAllowContext = commandAllowContext;
								}
							}
							
							String keyMaterial = ClientApp.getInstance().getAccount().getKeyMaterial();
							String sessionMaterial = ClientApp.getInstance().getAccount().getPasswordHash();
							String newHashKeyStr = CryptoUtil.decryptWithSession(cryptoKey, keyMaterial, sessionMaterial, false);
							String password = new String(CryptoUtil.decodeBytes(newHashKeyStr));
							
							//replace session authenticator
							currentTransfer.getChannel().setCipherKey(password);
						}
						
						mRet = receiveWithRetry(currentTransfer.getChannel(), requestMessage, ContentType.TEXT, MessageKind.COMMAND, 20000, 5000);
					}
					else
					{
						//no point continue. Drop current connection
						currentTransfer.close();
						currentTransfer = null;
						continue;
					}
					
					if((MRet.MRET_SUCCESS==mRet) && responseParser.parse(requestMessage.getBody()))
					{
						//we have respond and test for login
						if(CommandType.LOGIN == responseParser.getCommand())
						{
							currentTransfer.setWaitId(0);
							String userId = "";
							String credential = "";
							boolean superUser = false;
							cryptoKey = "";
							
							CommandParam loginRequestParam = responseParser.getParam(0);
							if(null!=loginRequestParam)
							{
								userId = loginRequestParam.getName();
								superUser = "su".compareToIgnoreCase(loginRequestParam.getValue())==0;
							}
							CommandParam credentialParam = responseParser.getParam(1);
							if(null!=credentialParam)
							{
								credential = credentialParam.getName();
							}
							
							//prepare information to build cache object
							String vcode = "";
							String acode = "";
							String cont = "";
							int protoVer = 0;
							long lWaitId = 0;
							
							for(int i=2;;i++)
							{
								CommandParam itemParam = responseParser.getParam(i);
								if(null==itemParam) break;
								if(itemParam.getName().equals("vcodec")) vcode = itemParam.getValue();
								else if(itemParam.getName().equals("acodec")) acode = itemParam.getValue();
								else if(itemParam.getName().equals("container")) cont = itemParam.getValue();
								else if(itemParam.getName().equals("protover"))
								{
									try { protoVer = Integer.parseInt(itemParam.getValue().trim()); } catch(Exception ex) { protoVer = 0; }
								}
								else if(itemParam.getName().equals("ruser"))
								{
									//value is read but not used
									itemParam.getValue();
								}
								else if(itemParam.getName().equals("waitid"))
								{
									String[] list = itemParam.getValue().split(":");
									if(null!=list && list.length>1)
									{
										try
										{
											waitId = Integer.parseInt(list[0]);
											currentTransfer.setWaitId(waitId);
										}
										catch(Exception ex) { waitId = 0; }
										try
										{
											lWaitId = Integer.parseInt(list[1]);
										}
										catch(Exception ex) { lWaitId = 0; }
									}
								}
							}
							
							if(!ClientApp.getInstance().isFileServerEnabled())
							{
								//transfer is only accepted for a known wait id with a matching long wait id
								if(waitId == 0 || MRet.MRET_SUCCESS != FileStore.getInstance().getTransferInfo(waitId, "", serverOptions) || lWaitId != serverOptions.longWaitId)
								{
									resultBuilder.setMessage("File Server not enabled");
									resultBuilder.setLogLevel(13);
									resultBuilder.setLogTag(3);
									resultBuilder.setResult(MRet.MRET_ERR_SERVER_DISABLED.getValue());
									requestMessage.setBody(resultBuilder.toJson());
									
									mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
		
									if(pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
									{
										currentTransfer.setDisabled(true);
										currentTransfer.detach();
										currentTransfer = null;
									}
									else
									{
										waitTimeout(10000);
									}
									continue;
								}
							}
							
							if(userId.isEmpty() || credential.isEmpty())
							{
								String errMsg = (userId.isEmpty()) ? "User ID must be specified" : "Password must be specified";
								resultBuilder.setMessage(errMsg);
								resultBuilder.setLogLevel(13);
								resultBuilder.setLogTag(3);
								resultBuilder.setResult(MRet.MRET_ERR_INVALID_USER.getValue());
								requestMessage.setBody(resultBuilder.toJson());
								
								mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
								
								if(pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
								{
									currentTransfer.setDisabled(true);
									currentTransfer.detach();
									currentTransfer = null;
								}
								else
								{
									waitTimeout(10000);
								}
								continue;
							}
							
							//login as the local user is checked against the local account
							String myUserId = ClientApp.getInstance().getAccount().getUserId();
							if(!superUser && myUserId.equals(userId))
							{
								if(null!=session)
								{
									session.close();
									session = null;
								}
								String keyMaterial = ClientApp.getInstance().getAccount().getKeyMaterial();
								String encKey = CryptoUtil.decrypt(credential, keyMaterial, false);
								if(ClientApp.getInstance().getAccount().getPasswordHash().equals(encKey))
								{
									currentTransfer.setUserId(userId);
									currentTransfer.setPassword(credential);
									currentTransfer.setVideoCodec(vcode);
									currentTransfer.setAudioCodec(acode);
									currentTransfer.setContainer(cont);
									currentTransfer.setProtocolVersion(protoVer);
									currentTransfer.setRemoteUser(ClientApp.getInstance().getAccount().getDisplayName());
									currentTransfer.setAuthenticated(true);
									
									if(!cryptoKey.isEmpty())
									{
										//we use local authenticator to encode the cryptoKey to be send back
										String password = new String(CryptoUtil.decodeBytes(CryptoUtil.decrypt(cryptoKey, keyMaterial, false)));
										currentTransfer.getChannel().setCipherKey(password);
									}
									
									resultBuilder.setMessage("Success");
									resultBuilder.setLogLevel(13);
									resultBuilder.setLogTag(3);
									resultBuilder.setResult(MRet.MRET_SUCCESS.getValue());
								}
								else
								{
									resultBuilder.setMessage("Invalid user");
									resultBuilder.setLogLevel(13);
									resultBuilder.setLogTag(3);
									resultBuilder.setResult(MRet.MRET_ERR_INVALID_USER.getValue());
									currentTransfer.setDisabled(true);
								}
								requestMessage.setBody(resultBuilder.toJson());
								
								mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
								continue; //we finish our login
							}
							
							long timeStamp = 0;
							String cachedKey = "";
							String cachedUser = "";
							ConnectionInfo cacheRef;
							synchronized(cacheLock)
							{
								cacheRef = sessionCache.get(userId);
								if(null!=cacheRef)
								{
									cachedKey = cacheRef.password;
									timeStamp = cacheRef.timestamp;
									cachedUser = cacheRef.remoteUser;
								}
							}
							//a cached login stays valid for 20 minutes
							if(null!=cacheRef && (1200000 >= Clock.elapsed(timeStamp, Clock.now())) && credential.equals(cachedKey))
							{
								currentTransfer.setUserId(userId);
								currentTransfer.setPassword(credential);
								currentTransfer.setVideoCodec(vcode);
								currentTransfer.setAudioCodec(acode);
								currentTransfer.setContainer(cont);
								currentTransfer.setProtocolVersion(protoVer);
								currentTransfer.setRemoteUser(cachedUser);
								currentTransfer.setAuthenticated(true);

								if(!cryptoKey.isEmpty())
								{
									//we use local authenticator to encode the cryptoKey to be send back
									String password = new String(CryptoUtil.decodeBytes(CryptoUtil.decrypt(cryptoKey, ClientApp.getInstance().getCacheKeyMaterial(), false)));
									currentTransfer.getChannel().setCipherKey(password);
								}
								
								resultBuilder.setMessage("Success");
								resultBuilder.setRemoteUser(cachedUser);
								resultBuilder.setLogLevel(13);
								resultBuilder.setLogTag(3);
								resultBuilder.setResult(MRet.MRET_SUCCESS.getValue());

								requestMessage.setBody(resultBuilder.toJson());
								mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
								continue; //we finish our login
							}
							if(null==session)
							{
								session = new AuthSession();
								session.open(ClientApp.getInstance().getAuthHost(), ClientApp.getInstance().getAuthPort());
							}
							
							Command cmdInst = new AuthenticateCommand(session, userId, credential);
							cmdInst.setCancelToken(connection);
							boolean loginAllowContext = currentAllowContext;
							try
							{
								loginAllowContext = isAllowedContext(getService());
								cmdInst.execute();
							}
							finally
							{
								if(loginAllowContext)
									onRetry();
							}
							LoginResponse authenticateResp = (LoginResponse)cmdInst.getResponse();
							if(MRet.MRET_SUCCESS.getValue() == authenticateResp.getResult())
							{
								String ruser = authenticateResp.getRemoteUser();
								currentTransfer.setUserId(userId);
								currentTransfer.setPassword(credential);
								currentTransfer.setVideoCodec(vcode);
								currentTransfer.setAudioCodec(acode);
								currentTransfer.setContainer(cont);
								currentTransfer.setProtocolVersion(protoVer);
								currentTransfer.setRemoteUser(ruser);
								currentTransfer.setAuthenticated(true);
								
								if(!cryptoKey.isEmpty())
								{
									//we use local authenticator to encode the cryptoKey to be send back
									String password = new String(CryptoUtil.decodeBytes(CryptoUtil.decrypt(cryptoKey, ClientApp.getInstance().getAccount().getKeyMaterial(), false)));
									currentTransfer.getChannel().setCipherKey(password);
								}

								resultBuilder.setMessage("Success");
								resultBuilder.setRemoteUser(ruser);
								resultBuilder.setLogLevel(13);
								resultBuilder.setLogTag(3);
								resultBuilder.setResult(MRet.MRET_SUCCESS.getValue());
								
								//put this into cache
								synchronized(cacheLock)
								{
									ConnectionInfo sessionInfo = sessionCache.get(userId);
									if(null!=sessionInfo)
									{
										sessionInfo.password = credential;
										sessionInfo.timestamp = Clock.now();
										if(null!=ruser) sessionInfo.remoteUser = ruser;
									}
									else
									{
										sessionInfo = new ConnectionInfo();
										sessionInfo.password = credential;
										sessionInfo.timestamp = Clock.now();
										sessionCache.put(userId, sessionInfo);
									}
								}
							}
							else
							{
								resultBuilder.setMessage("Invalid user");
								resultBuilder.setLogLevel(13);
								resultBuilder.setLogTag(3);
								resultBuilder.setResult(MRet.MRET_ERR_INVALID_USER.getValue());
								
								currentTransfer.setDisabled(true);
							}
							requestMessage.setBody(resultBuilder.toJson());
							
							mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
							continue; //we finish our login
						}
						else
						{
							//only a login is accepted here
							resultBuilder.setMessage("Login Required");
							resultBuilder.setResult(MRet.MRET_ERR_NOT_LOGIN.getValue());
							resultBuilder.setLogLevel(13);
							resultBuilder.setLogTag(3);
							requestMessage.setBody(resultBuilder.toJson());
							
							mRet = sendWithRetry(currentTransfer.getChannel(), requestMessage, MessageKind.JSON, false, 10000);
							continue;
						}
					}
					else
					{
						//no point continue. Drop current connection
						currentTransfer.close();
						currentTransfer = null;
						continue;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					//hand an authenticated transfer over to the done queue, otherwise drop it
					if(null!=currentTransfer)
					{
						if(currentTransfer.isAuthenticated() && mRet==MRet.MRET_SUCCESS && null!=doneQueue)
						{
							while(null!=currentTransfer)
							{
								try
								{
									if(doneQueue.offer(currentTransfer, 20000, TimeUnit.MILLISECONDS))
									{
										currentTransfer.detach();
										currentTransfer.notifyReady();
										currentTransfer = null;
										if(!ScreenState.isForeground(getService(), true) && !ClientApp.getInstance().isSendViewActive(getService(), false))
										{
											Intent intent = new Intent(getService().getApplicationContext(), SFLSendFileNotiActivity.class);
											intent.putExtra("WAITID", waitId);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											ClientApp.getInstance().setPendingWaitId(getService(), String.valueOf(waitId));
											try
											{
												getService().getApplicationContext().startActivity(intent);
											}
											catch(Exception ex) { }
										}
									}
								}
								catch(Exception ex) { }
								if(isCancelled()) break;
							}
						}
						if(null!=currentTransfer)
						{
							currentTransfer.close();
							currentTransfer = null;
						}
					}
					if(null!=session)
					{
						session.close();
						session = null;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if(null!=currentTransfer)
				{
					currentTransfer.close();
					currentTransfer = null;
				}
				if(null!=session)
				{
					session.close();
					session = null;
				}
			}
		}
	}
	
	AuthSession session = null;
	StatusResponse messageBuilder = new StatusResponse();
	LoginResponse resultBuilder = new LoginResponse();
	private TransferInfo serverOptions = new TransferInfo();
}
