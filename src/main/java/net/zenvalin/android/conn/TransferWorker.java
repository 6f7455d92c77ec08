/*
 * Authenticates incoming transfer sessions taken from a pending queue and hands the logged-in ones
 * to a done queue. Each worker thread loops in run(). In each pass it polls a NetworkSession and
 * connects it if needed. It then reads an optional key-setup command, which can refresh local
 * account data from the authentication server and install a derived session key, followed by a
 * login command. The login is checked against the local account, a static per-user cache shared by
 * all workers, or the authentication server, and the answer goes back through setLoginResult and
 * sendReply. The finally block at the end of each pass decides whether the session goes to the
 * done queue or is closed.
 */
package net.zenvalin.android.conn;

import android.app.Service;
import android.content.Intent;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.LoginCheckCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.view.SFLSendFileNotiActivity;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.Command;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.MessageType;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;

//
//	class that deals with individual transfer connection and protocol
public class TransferWorker extends ServiceTaskThread
{
	/**
	 * Logins confirmed by the authentication server, keyed by user ID and shared by every worker;
	 * run() reads and writes it only under cacheLock.
	 */
	static Hashtable <String, ConnectionInfo> sessionCache = new Hashtable <String, ConnectionInfo>();
	/**
	 * Guards sessionCache so a lookup copies password, timestamp and remote user as one consistent
	 * snapshot, and an update writes them together.
	 */
	static Object cacheLock = new Object();
	
	/**
	 * Both queues must be non-null or run() returns at once; connection may be null.
	 */
	TransferWorker(Service service, BlockingQueue pendingQueue, BlockingQueue doneQueue,
					CancelCallback connection)
	{
		super(service);
		this.pendingQueue = pendingQueue;
		this.doneQueue = doneQueue;
		this.connection = connection;
	}
	
	@Override
	protected boolean isCancelled()
	{
		// With no callback the worker never counts as cancelled, so it keeps looping.
		return (null != connection && connection.isCancelled3());
	}
	
	BlockingQueue pendingQueue = null;
	BlockingQueue doneQueue = null;
	CancelCallback connection = null;	//optional, used to cancel the worker
	/**
	 * The session this worker currently owns; it is set to null whenever ownership passes to one
	 * of the queues or the session is closed, and the finally blocks in run() close whatever is
	 * still held.
	 */
	NetworkSession currentTransfer = null;
	
	//following are common object that will be require
	FileHeader requestMessage = new FileHeader();
	/**
	 * Reused for both the key-setup command and the login command; parse() runs again on the same
	 * text at the login check, so a login sent as the first command is still read.
	 */
	ResponseParser responseParser = new ResponseParser();
	
	/**
	 * Key sent by the peer in the key-setup command; reset at the top of each pass, so it is
	 * non-empty only when that command arrived, and then each login branch also replaces the
	 * session key with a value derived from it.
	 */
	String cryptoKey = "";
	
	@Override
	public void run()
	{
		if(null==pendingQueue || null==doneQueue) return;
		while(true)
		{
			try
			{
				ResultCode mRet = ResultCode.MRET_SUCCESS;
				int waitId = 0;
				StringBuffer upid = new StringBuffer();
				boolean currentAllowContext = false;
				// Per-pass state is reset here because the fields keep their values from the
				// previous session.
				cryptoKey = "";
				
				//try to get incoming connection request
				if(isCancelled()) return;
				// Polls in 3-second slices so cancellation is checked regularly while the queue is
				// empty.
				while(null == currentTransfer)
				{
					//wait until we got thus queue for next one!
					try { currentTransfer = (NetworkSession)pendingQueue.poll(3000, TimeUnit.MILLISECONDS); } catch(Exception ex) { }
					if(isCancelled()) break;
				}
				// Reached only when cancelled without a session; the next pass sees isCancelled()
				// and returns.
				if(null == currentTransfer) continue;
				
				//we got object and now start communication
				try
				{
					if(currentTransfer.needsConnect())
					{
						//when connecting fails, put it back into queue
						if(!currentTransfer.connect(30000, 30000))
						{
							// A failed connect is put back for another try; if the queue stays
							// full for 10 seconds the session stays held and the finally block
							// below decides its fate.
							if(pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
								currentTransfer = null;
							// Every continue in this try still runs the finally block below, which
							// is where a logged-in session is handed to doneQueue, so ending a
							// branch with continue is how each login completes.
							continue;
						}
					}
					
					//try to receive header
					mRet = receiveWithRetry(currentTransfer.getConnection(), requestMessage, ContentType.TEXT, MessageType.COMMAND, 20000, 5000);
					// A failed receive or unparsable text drops the session in the else branch.
					if((ResultCode.MRET_SUCCESS==mRet) && responseParser.parse(requestMessage.getText()))
					{
						// Optional key-setup step: pair 0 carries the crypto key as its name and
						// the peer's UPID as its value, and pair 1 carries an account data version
						// as its name.
						if(Command.SETCROSSENCKEY == responseParser.getCommand())
						{
							cryptoKey = "";
							NameValuePair crossKeyParam = responseParser.getPair(0);
							if(null!=crossKeyParam)
							{
								cryptoKey = crossKeyParam.getName();
								String otherUpid = crossKeyParam.getValue();
								upid.delete(0, upid.length());
								// The UPID check runs only when the peer sent one and the local
								// token is non-empty; a case-insensitive mismatch is answered with
								// MRET_ERR_INVALID_UPID.
								if(!otherUpid.isEmpty() && upid.append(ConnectionManager.getInstance().token).length() > 0 && otherUpid.compareToIgnoreCase(upid.toString())!=0)
								{
									messageBuilder.setResult("Invalid UPID");
									messageBuilder.setResCode(ResultCode.MRET_ERR_INVALID_UPID.getCode());
									mRet = sendReply(messageBuilder);
									continue;
								}
							}
							// Without a key the session is closed rather than answered.
							if(cryptoKey.isEmpty())
							{
								currentTransfer.close();
								currentTransfer = null;
								continue;
							}
							NameValuePair verParam = responseParser.getPair(1);
							if(null!=verParam)
							{
								long reqVer = 0;
								// An unparsable version leaves reqVer at 0, which triggers a
								// refresh only if the local last event id is negative.
								try { reqVer = Long.parseLong(verParam.getName()); } catch(Exception ex) { }
								//local account data is older than requested, refresh it from the authentication server
								if(AppPrefs.getInstance().getNotifier().getLastEventId() < reqVer)
								{
									// The authentication server channel is created lazily and
									// released at the end of each pass or before a local-user
									// login.
									if(null==session)
									{
										session = new TransferChannel();
										session.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
									}
									long cacheId = AppPrefs.getInstance().getNotifier().getLastEventId();
									String myUpid = AppPrefs.getInstance().getNotifier().getUserId();
									// A non-negative cached event id is sent with the request; a
									// negative one selects the form without it.
									CancellableRequest cmdUpdate = (cacheId>=0) ? new EncKeyRequest(session, myUpid, cacheId) :
																			new EncKeyRequest(session, myUpid);
									cmdUpdate.setCancelChecker(connection);
									boolean commandAllowContext = false;
									// onRetry() runs only if isAllowedContext() returned true, and
									// it runs even when execute() throws.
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
									NameFilter cmdResponse = cmdUpdate.getResponse();
									// Any response other than a PasswordKeyResponse, including
									// null, is answered with MRET_ERR_FAIL, as is one with a
									// failing code.
									if(!(cmdResponse instanceof PasswordKeyResponse))
									{
										messageBuilder.setResult("Fail to communicate to Authentication server");
										messageBuilder.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
										mRet = sendReply(messageBuilder);
										continue;
									}
									PasswordKeyResponse authenticateResp = (PasswordKeyResponse)cmdResponse;
									if(ResultCode.MRET_SUCCESS.getCode()!= authenticateResp.getResCode())
									{
										messageBuilder.setResult("Fail to communicate to Authentication server");
										messageBuilder.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
										mRet = sendReply(messageBuilder);
										continue;
									}
									
									String keyMaterial = AppPrefs.getInstance().getNotifier().getSessionId();
									// The new access key is the returned encrypted key decrypted
									// with the session id, then turned from hex into a string.
									String newHashKeyStr = TextUtil.cryptTextWithKey(authenticateResp.getEncKey(), keyMaterial, false);
									String password = new String(TextUtil.fromHexString(newHashKeyStr));
									AppPrefs.getInstance().getNotifier().setAccessKey(password);
									boolean writeNeeded = false;
									
									if(!authenticateResp.getLastPw().isEmpty())
									{
										// The password is replaced and saved before the version is
										// decrypted, so the version below is decrypted with the
										// new password.
										String newKeyMaterial = TextUtil.cryptTextWithKey(authenticateResp.getLastPw(), AppPrefs.getInstance().getNotifier().getPassword(), false);
										AppPrefs.getInstance().getNotifier().setPassword(newKeyMaterial);
										AppPrefs.getInstance().getNotifier().save();
									}
									if(!authenticateResp.getLastPwVer().isEmpty())
									{
										String newSalt = TextUtil.cryptTextWithKey(authenticateResp.getLastPwVer(), AppPrefs.getInstance().getNotifier().getPassword(), false);
										try
										{
											// A version that does not parse as a long is logged
											// and skipped, leaving writeNeeded unchanged.
											AppPrefs.getInstance().getNotifier().setLastEventId(Long.parseLong(newSalt));
											writeNeeded = true;
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
										}
									}
									// A non-negative display version overrides any value set just
									// above.
									if(authenticateResp.getLastPwDispVer()>=0)
									{
										writeNeeded = true;
										AppPrefs.getInstance().getNotifier().setLastEventId(authenticateResp.getLastPwDispVer());
									}
									if(writeNeeded)
										AppPrefs.getInstance().getNotifier().save();
									// Passes the outcome of isAllowedContext to the login step,
									// which uses it only if its own isAllowedContext call throws.
									currentAllowContext = commandAllowContext;
								}
							}
							
							String keyMaterial = AppPrefs.getInstance().getNotifier().getPassword();
							String sessionMaterial = AppPrefs.getInstance().getNotifier().getSessionId();
							// The session key is derived from the peer's crypto key, the stored
							// password and the session id, hex-decoded into a string, and
							// installed before the next receive.
							String newHashKeyStr = TextUtil.cryptString(cryptoKey, keyMaterial, sessionMaterial, false);
							String password = new String(TextUtil.fromHexString(newHashKeyStr));
							
							//replace session authenticator
							currentTransfer.getConnection().setSessionKey(password);
							
							// The login command is expected next; its result replaces mRet and the
							// text in requestMessage.
							mRet = receiveWithRetry(currentTransfer.getConnection(), requestMessage, ContentType.TEXT, MessageType.COMMAND, 20000, 5000);
						}
					}
					else
					{
						//no point continue. Drop current connection
						currentTransfer.close();
						currentTransfer = null;
						continue;
					}
					
					if((ResultCode.MRET_SUCCESS==mRet) && responseParser.parse(requestMessage.getText()))
					{
						//we have respond and test for login
						if(Command.LOGIN == responseParser.getCommand())
						{
							// Clears any wait id left from an earlier login attempt on the same
							// session before the options are read.
							currentTransfer.setWaitId(0);
							String userId = "";
							String credential = "";
							boolean superUser = false;
							
							NameValuePair loginRequestParam = responseParser.getPair(0);
							if(null!=loginRequestParam)
							{
								userId = loginRequestParam.getName();
								// A value of "su" in any case marks a super user, which skips the
								// local account check below and goes through the cache or the
								// authentication server.
								superUser = "su".compareToIgnoreCase(loginRequestParam.getValue())==0;
							}
							NameValuePair credentialParam = responseParser.getPair(1);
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
							
							// Options start at pair 2 and run until the first missing pair;
							// unknown names are ignored and a repeated name keeps its last value.
							for(int i=2;;i++)
							{
								NameValuePair itemParam = responseParser.getPair(i);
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
									// Example: "12:345" gives waitId 12 and lWaitId 345; "12"
									// alone has one part and leaves both at 0; a part that is not
									// an int sets just that value to 0.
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
											// Parsed as an int, so a long wait id outside the int
											// range ends up as 0.
											lWaitId = Integer.parseInt(list[1]);
										}
										catch(Exception ex) { lWaitId = 0; }
									}
								}
							}
							
							// When sharing is off, getTransferInfo fills serverOptions, whose
							// longWaitId is then compared with the one sent.
							if(!AppPrefs.getInstance().isFileServerForShare())
							{
								//transfer is only accepted for a known wait id with a matching long wait id
								if(waitId == 0 || ResultCode.MRET_SUCCESS != HandlerWorker.getTransferInfo(waitId, "", serverOptions) || lWaitId != serverOptions.longWaitId)
								{
									setLoginResult("File Server not enabled", ResultCode.MRET_ERR_SERVER_DISABLED);
									mRet = sendReply(resultBuilder);
		
									// A rejected session is put back blocked with its locks
									// released; if the queue stays full for 10 seconds the worker
									// waits another 10 seconds and the finally block then handles
									// the still-held session.
									if(pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
									{
										currentTransfer.setBlocked(true);
										currentTransfer.releaseLocks();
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
								// An empty user ID is reported first when both are missing.
								String errMsg = (userId.isEmpty()) ? "User ID must be specified" : "Password must be specified";
								setLoginResult(errMsg, ResultCode.MRET_ERR_INVALID_USER);
								mRet = sendReply(resultBuilder);
								
								// Requeued the same way as in the disabled-server case above.
								if(pendingQueue.offer(currentTransfer, 10, TimeUnit.SECONDS))
								{
									currentTransfer.setBlocked(true);
									currentTransfer.releaseLocks();
									currentTransfer = null;
								}
								else
								{
									waitTimeout(10000);
								}
								continue;
							}
							
							//login as the local user is checked against the local account
							String myUserId = AppPrefs.getInstance().getNotifier().getUserId();
							// For the local account the credential, encrypted with the stored
							// password, must equal the stored session id; no server is contacted,
							// so an open authentication channel is released first.
							if(!superUser && myUserId.equals(userId))
							{
								if(null!=session)
								{
									session.release();
									session = null;
								}
								String keyMaterial = AppPrefs.getInstance().getNotifier().getPassword();
								String encKey = TextUtil.cryptTextWithKey(credential, keyMaterial, false);
								if(AppPrefs.getInstance().getNotifier().getSessionId().equals(encKey))
								{
									currentTransfer.setUserName(userId);
									currentTransfer.setSecret(credential);
									currentTransfer.setVideoCodec(vcode);
									currentTransfer.setAudioCodec(acode);
									currentTransfer.setContainer(cont);
									currentTransfer.setProtocolVersion(protoVer);
									currentTransfer.setDeviceName(AppPrefs.getInstance().getNickName());
									currentTransfer.setActive(true);
									
									// Unlike the key-setup step, this key uses only the crypto key
									// and the stored password, without the session id.
									if(!cryptoKey.isEmpty())
									{
										//we use local authenticator to encode the cryptoKey to be send back
										String password = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cryptoKey, keyMaterial, false)));
										currentTransfer.getConnection().setSessionKey(password);
									}
									
									setLoginResult("Success", ResultCode.MRET_SUCCESS);
								}
								else
								{
									setLoginResult("Invalid user", ResultCode.MRET_ERR_INVALID_USER);
									// setActive is not called on this path, only setBlocked.
									currentTransfer.setBlocked(true);
								}
								// If this reply fails, mRet is not success and the finally block
								// closes the session instead of handing it on.
								mRet = sendReply(resultBuilder);
								continue; //we finish our login
							}
							
							long timeStamp = 0;
							String cachedKey = "";
							String cachedUser = "";
							ConnectionInfo cacheRef;
							// Fields are copied out under the lock so the comparison below runs
							// without holding it.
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
							if(null!=cacheRef && (1200000 >= NetUtil.elapsed(timeStamp, NetUtil.currentMillis())) && credential.equals(cachedKey))
							{
								currentTransfer.setUserName(userId);
								currentTransfer.setSecret(credential);
								currentTransfer.setVideoCodec(vcode);
								currentTransfer.setAudioCodec(acode);
								currentTransfer.setContainer(cont);
								currentTransfer.setProtocolVersion(protoVer);
								// The device name comes from the remote user cached at the last
								// server check.
								currentTransfer.setDeviceName(cachedUser);
								currentTransfer.setActive(true);

								if(!cryptoKey.isEmpty())
								{
									//we use local authenticator to encode the cryptoKey to be send back
									String password = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cryptoKey, AppPrefs.getInstance().getNotifier().getPassword(), false)));
									currentTransfer.getConnection().setSessionKey(password);
								}
								
								resultBuilder.setDispName(cachedUser);
								setLoginResult("Success", ResultCode.MRET_SUCCESS);

								mRet = sendReply(resultBuilder);
								continue; //we finish our login
							}
							// Reached for a super user or any other user with no valid cached
							// login; the authentication server checks the credential.
							if(null==session)
							{
								session = new TransferChannel();
								session.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
							}
							
							CancellableRequest cmdInst = new LoginCheckCommand(session, userId, credential);
							cmdInst.setCancelChecker(connection);
							// Starts from the key-setup outcome so that value still decides
							// onRetry if isAllowedContext throws.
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
							// A response of another type throws ClassCastException, which the
							// catch below logs before the finally block runs.
							AppStatusResponse authenticateResp = (AppStatusResponse)cmdInst.getResponse();
							if(ResultCode.MRET_SUCCESS.getCode() == authenticateResp.getResCode())
							{
								String ruser = authenticateResp.getDispName();
								currentTransfer.setUserName(userId);
								currentTransfer.setSecret(credential);
								currentTransfer.setVideoCodec(vcode);
								currentTransfer.setAudioCodec(acode);
								currentTransfer.setContainer(cont);
								currentTransfer.setProtocolVersion(protoVer);
								currentTransfer.setDeviceName(ruser);
								currentTransfer.setActive(true);
								
								if(!cryptoKey.isEmpty())
								{
									//we use local authenticator to encode the cryptoKey to be send back
									String password = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cryptoKey, AppPrefs.getInstance().getNotifier().getPassword(), false)));
									currentTransfer.getConnection().setSessionKey(password);
								}

								resultBuilder.setDispName(ruser);
								setLoginResult("Success", ResultCode.MRET_SUCCESS);
								
								//put this into cache
								synchronized(cacheLock)
								{
									// An existing entry is refreshed in place so other workers see
									// the new timestamp; a null display name keeps the previous
									// remote user.
									ConnectionInfo sessionInfo = sessionCache.get(userId);
									if(null!=sessionInfo)
									{
										sessionInfo.password = credential;
										sessionInfo.timestamp = NetUtil.currentMillis();
										if(null!=ruser) sessionInfo.remoteUser = ruser;
									}
									else
									{
										sessionInfo = new ConnectionInfo();
										sessionInfo.password = credential;
										sessionInfo.timestamp = NetUtil.currentMillis();
										if(null!=ruser) sessionInfo.remoteUser = ruser;
										sessionCache.put(userId, sessionInfo);
									}
								}
							}
							else
							{
								setLoginResult("Invalid user", ResultCode.MRET_ERR_INVALID_USER);
								
								currentTransfer.setBlocked(true);
							}
							// The cache is updated before the reply is sent, so a failed reply
							// still leaves the entry in place.
							mRet = sendReply(resultBuilder);
							continue; //we finish our login
						}
						else
						{
							//only a login is accepted here
							setLoginResult("Login Required", ResultCode.MRET_ERR_NOT_LOGIN);
							// Any command other than LOGIN after the optional key setup gets
							// MRET_ERR_NOT_LOGIN, and setActive is not called on this path.
							mRet = sendReply(resultBuilder);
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
						// Handoff needs an active session and a successful last send or receive;
						// anything else is closed below.
						if(currentTransfer.isActive() && mRet==ResultCode.MRET_SUCCESS && null!=doneQueue)
						{
							// Retries in 20-second offers until doneQueue accepts or the worker is
							// cancelled.
							while(null!=currentTransfer)
							{
								try
								{
									if(doneQueue.offer(currentTransfer, 20000, TimeUnit.MILLISECONDS))
									{
										currentTransfer.releaseLocks();
										currentTransfer.touch();
										currentTransfer = null;
										// When the app is in the background and no session is
										// active, an activity is opened for the wait id, which is
										// 0 for logins that sent none; FLAG_ACTIVITY_NEW_TASK is
										// required to start an activity from a service context,
										// and a failed start is ignored.
										if(!isAppInForeground() && !AppPrefs.getInstance().isSessionActive())
										{
											Intent intent = new Intent(getService().getApplicationContext(), SFLSendFileNotiActivity.class);
											intent.putExtra("WAITID", waitId);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											AppPrefs.getInstance().addPendingId(waitId);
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
					// The authentication channel is released after each pass, so the next pass
					// creates a new one.
					if(null!=session)
					{
						session.release();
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
				// Repeats the cleanup for exceptions thrown by the inner finally itself, such as
				// from close() or the activity start.
				if(null!=currentTransfer)
				{
					currentTransfer.close();
					currentTransfer = null;
				}
				if(null!=session)
				{
					session.release();
					session = null;
				}
			}
		}
	}
	
	/**
	 * Channel to the authentication server at the configured host and port; held only within one
	 * pass.
	 */
	TransferChannel session = null;
	/**
	 * Reply builders reused by every pass of this worker; each branch sets the fields it sends
	 * before sendReply.
	 */
	ValueResponse messageBuilder = new ValueResponse();
	AppStatusResponse resultBuilder = new AppStatusResponse();

	//the answer to a login: its text and code, after the version fields
	void setLoginResult(String result, ResultCode code)
	{
		resultBuilder.setResult(result);
		// Fixed version fields sent with every login answer.
		resultBuilder.setVersionCode(13);
		resultBuilder.setProtocolVersion(3);
		resultBuilder.setResCode(code.getCode());
	}
	
	//sends the answer built in builder back over the current transfer
	ResultCode sendReply(BaseResponse builder)
	{
		// The request buffer is reused for the reply, so its text no longer holds the request
		// after this call.
		requestMessage.setText(builder.toJson());
		// The returned code becomes mRet, so a failed send keeps the session from being handed on.
		return sendWithRetry(currentTransfer.getConnection(), requestMessage, MessageType.JSON, false, 10000);
	}
	
	/**
	 * Filled by getTransferInfo when sharing is off; only its longWaitId is read here.
	 */
	private HandlerWorker.WaitRecord serverOptions = new HandlerWorker.WaitRecord();
}
