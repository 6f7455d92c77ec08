/*
 * Exposes the file service's remote-call interface by extending PTPFileSvrStub and routing each
 * call to the FileCacheManager singleton, HandlerWorker, ConnectionManager, AppPrefs or the owning
 * SFLFileSvrService. Results go back as JSON strings from the response objects or as Bundles
 * holding a result code. Most cache-backed calls first reset the cache's cancelled flag, and
 * several then work while holding the cache lock so they run one at a time against other locked
 * calls. Calls that take a message parse it with ResponseParser and return MRET_ERR_INVALID_PARM
 * for a null or empty message and MRET_ERR_INVALID_MSG for one that fails to parse.
 */
package net.zenvalin.android.clnt.service;

import android.os.Bundle;

import app.archive.ResultCode;

import java.io.File;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.MsgType;
import net.zenvalin.android.client.common.PTPFileSvrStub;
import net.zenvalin.android.client.common.StoredEntry;
import net.zenvalin.android.conn.ConnectionManager;
import net.zenvalin.android.conn.HandlerWorker;
import net.zenvalin.android.response.FileWaitResponse;
import net.zenvalin.android.response.LoginResponse;
import net.zenvalin.android.response.TransferListResponse;
import net.zenvalin.android.response.UserInfo;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.store.AccessFlags;
import net.zenvalin.store.BooleanHolder;
import net.zenvalin.store.Command;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.store.TaskInfo;

class FileServiceBinder extends PTPFileSvrStub {

	/**
	 * Owning service; clear, isConnected and startServer delegate straight to it.
	 */
	final SFLFileSvrService service;
	
	FileServiceBinder(final SFLFileSvrService service) {
		this.service = service;
	}
	
	@Override
	public int checkFile(String fileid) {
		// Clear any earlier cancel request before querying, as the other cache-backed calls here
		// do, except setProperty and clearCache.
		FileCacheManager.getInstance().setCancelled(false);
		synchronized(FileCacheManager.getInstance().getLock()) {
			return FileCacheManager.getInstance().countEntries(fileid);
		}
	}

	@Override
	public int registerFile(final String fileid, 
			final String path,
			final boolean read, 
			final boolean write,
			final boolean lock, 
			final boolean modify) {
		// Null path or fileid become empty strings, so the stored entry never carries a null group
		// or name; the method returns the code of the put result.
		TaskInfo info = new TaskInfo();
		info.flags = new AccessFlags();
		info.group = (null == path) ? "" : path;
		info.name = (null == fileid) ? "" : fileid;
		info.flags.read = read;
		info.flags.write = write;
		info.flags.lock = lock;
		info.flags.modify = modify;
		FileCacheManager.getInstance().setCancelled(false);
		synchronized(FileCacheManager.getInstance().getLock()) {
			return FileCacheManager.getInstance().putEntry(info).getCode();
		}
	}

	@Override
	public Bundle getFileInfo(String fileid, boolean fullInfo, String userId) {
		// Out-parameter filled by listNames and returned under "NOREFUSERLIST" next to the result
		// code under "RESCODE".
		java.util.ArrayList norefuserlist = new java.util.ArrayList();
		ResultCode result = null;
		FileCacheManager.getInstance().setCancelled(false);
		synchronized(FileCacheManager.getInstance().getLock()) {
			result = FileCacheManager.getInstance().listNames(fileid, fullInfo, userId, norefuserlist);
		}
		Bundle b = new Bundle();
		b.putInt("RESCODE", result.getCode());
		b.putSerializable("NOREFUSERLIST", norefuserlist);
		return b;
	}

	@Override
	public String getPlaybackUrl(String fileid, int start, int length) {
		// Builds a JSON user list for fileid over the window start/length, with three outcomes: a
		// failure code gives zeroed counts, a positive count gives one user per non-null entry,
		// and zero matches succeed only when fileid is an existing directory.
		UserListResponse response = new UserListResponse();
		java.util.List<TaskInfo> usersList = new java.util.ArrayList<TaskInfo>();
		IntHolder count = new IntHolder();
		FileCacheManager.getInstance().setCancelled(false);
		// Set by listEntries to the total number of matches, which can be larger than the window
		// returned in usersList.
		count.count = 0;
		try {
			ResultCode result = FileCacheManager.getInstance().listEntries(
					fileid, 
					start, 
					length, 
					usersList, 
					count);
			response.setResCode(result.getCode());
			if(ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
				response.setTotalCount(0);
				response.setLength(0);
				response.setStart(0);
				response.setResult("Fail to get user list");
			}
			else if(count.count > 0) {
				// Total and length differ: with a count of 10, start 5 and three listed entries of
				// which one is null, the total is 10 and the length is 2.
				response.setTotalCount(count.count);
				response.setStart(start);
				for(int index = 0; index < usersList.size(); index++) {
					TaskInfo info = usersList.get(index);
					if(null != info) {
						UserInfo user = null;
						if(null == user) {
							user = new UserInfo();
						}

						user.setUserId(info.name);
						// Access flags are turned into their string form through
						// ConnectionManager.toFlagString.
						user.setPermission(net.zenvalin.android.conn.ConnectionManager.toFlagString(info.flags));
						response.addUser(user);
					}
				}
				response.setLength(response.getUsers().size());
				response.setResult("Success");
			}
			else {
				// With no matches, an existing directory still counts as success with an empty
				// window, so an empty folder can be told apart from a bad path.
				if((new File(fileid)).isDirectory()) {
					response.setStart(0);
					response.setLength(0);
					response.setTotalCount(0);
					response.setResult("Success");
				}
				else {
					response.setResCode(ResultCode.MRET_ERR_INVALID_PATH.getCode());
					response.setResult("Invalid path");
				}
			}
		}
		catch(Exception | Error ex) {
			response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
		}
		return response.toJson();
	}

	@Override
	public String buildPath(String path, String domain, String type, String message) {
		ValueResponse response = new ValueResponse();
		// A message whose parsed command is RECEIVE gets a FileMsg; one that fails to parse or has
		// any other command falls back to a NonFormalMsg.
		if(null != message && !message.isEmpty()) {
			FileInfo file = null;
			ResponseParser parser = new ResponseParser();
			if(parser.parse(message)) {
				if(Command.RECEIVE == parser.getCommand()) {
					file = MsgType.FileMsg.createMessage();
				}
			}

			if(null == file) {
				file = MsgType.NonFormalMsg.createMessage();
			}

			LongHolder size = new LongHolder();
			HandlerWorker.buildPath(file, path, domain, type, message, size, response);
			// The size that HandlerWorker.buildPath wrote into the holder is returned as the
			// string value, and the int value is set to 1.
			response.setStrValue(String.valueOf(size.amount));
			response.setIntValue(1);
		}
		else {
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		return response.toJson();
	}

	@Override
	public void clear() {
		this.service.stopFileServer();
	}

	@Override
	public void setProperty(String fileid, String value) {
		// Runs without the cancel reset or the cache lock that the other cache calls use.
		FileCacheManager.getInstance().renamePrefix(fileid, value);
	}

	@Override
	public void checkFiles(String[] lists, boolean[] states) {
		FileCacheManager.getInstance().setCancelled(false);
		// Unlike checkFile, this runs without taking the cache lock.
		FileCacheManager.getInstance().checkPresence(lists, states);
	}

	@Override
	public String lookupFile(String message, String svrid) {
		FileWaitResponse response = new FileWaitResponse();
		if(null != message && !message.isEmpty()) {
			ResponseParser parser = new ResponseParser();
			if(!parser.parse(message)) {
				response.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
			}
			else {
				// Server id svrid is passed through; getFileUrl uses the same path with an empty
				// id.
				HandlerWorker.processRequest(parser, true, svrid, response);
			}
		}
		else {
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		return response.toJson();
	}

	@Override
	public boolean isConnected() {
		return this.service.isServerRunning();
	}


	@Override
	public boolean isCached(String path) {
		BooleanHolder cached = new BooleanHolder();
		FileCacheManager.getInstance().setCancelled(false);
		// cached.flag is used only when checkDirectory returns MRET_SUCCESS; any other code yields
		// false.
		return (ResultCode.MRET_SUCCESS == 
				FileCacheManager.getInstance().checkDirectory(path, cached)) ? cached.flag : false;
	}

	@Override
	public Bundle getStats() {
		StoredEntry[] tproxies = net.zenvalin.android.conn.ConnectionManager.getInstance().getConnections();
		Bundle bundle = new Bundle();
		// Current connection entries from ConnectionManager go back under "LIST".
		bundle.putSerializable("LIST", tproxies);
		return bundle;
	}

	@Override
	public String getLocalPath(String message) {
		TransferListResponse response = new TransferListResponse();
		if(null != message && !message.isEmpty()) {
			ResponseParser parser = new ResponseParser();
			if(!parser.parse(message)) {
				response.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
			}
			else {
				HandlerWorker.getTransferList(parser, response, null);
			}
		}
		else {
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		return response.toJson();
	}

	@Override
	public String getFileUrl(String message) {
		ValueResponse response = new ValueResponse();
		if(null != message && !message.isEmpty()) {
			ResponseParser parser = new ResponseParser();
			if(!parser.parse(message)) {
				response.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
			}
			else {
				HandlerWorker.processRequest(parser, true, "", response);
			}
		}
		else {
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		return response.toJson();
	}

	@Override
	public void clearCache() {
		FileCacheManager.getInstance().clear();
	}

	@Override
	public void stopServer() {
		ConnectionManager.getInstance().resetScheduler();
	}

	@Override
	public void removeFile(String response) {
		// Applies a parsed LoginResponse to AppPrefs; a null or unparsable response changes
		// nothing.
		if(null != response) {
    		LoginResponse lresponse = new LoginResponse();
    		if(lresponse.parse(response)) {
    			boolean userchanged = false;
    			// Only checks for a non-empty id; it is not compared with the user id already
    			// stored.
    			userchanged = (!lresponse.getId().isEmpty()) ? true : false;
    			// Account credentials are only taken over together with a user id
    			if(userchanged) {
    				AppPrefs.getInstance().setUserId(lresponse.getId());
    				AppPrefs.getInstance().setPassword(lresponse.getPassword());				
    				AppPrefs.getInstance().setEncryptionKey(lresponse.getEncKey());
    			}
    			// Broker address and port are replaced only when the response carries a non-empty
    			// address.
    			if(!lresponse.getBrokerAddr().isEmpty()) {
    				AppPrefs.getInstance().setBrokerAddress(lresponse.getBrokerAddr());
    				AppPrefs.getInstance().setBrokerPort(lresponse.getBrokerPort());				
    			}
    			// The three network flags are always written, then savePersonalInfo persists
    			// everything set above.
    			AppPrefs.getInstance().setFileServerForShare(lresponse.isFileSvrForShareEnabled());
    			AppPrefs.getInstance().setUseMobileNetwork(lresponse.isUseMobileNet());
    			AppPrefs.getInstance().setRemoteUseMobileNetwork(lresponse.isRemoteUseMobileNet());
    			AppPrefs.getInstance().savePersonalInfo();
    			if(userchanged) {
					// The notifier reads the password and user id back from AppPrefs, so this
					// block must run after the setters above; the display version is narrowed to
					// int.
					AppPrefs.getInstance().getNotifier().setPasswordDisplayVersion((int)lresponse.getPwDispVersion());			    				
					AppPrefs.getInstance().getNotifier().setPasswordVersion(lresponse.getPwVersion());			    				
					AppPrefs.getInstance().getNotifier().setPassword(AppPrefs.getInstance().getPassword());
					AppPrefs.getInstance().getNotifier().setUserId(AppPrefs.getInstance().getUserId());
					AppPrefs.getInstance().getNotifier().commit();
    			}
    		}
		}
	}

	@Override
	public void startServer() {
		this.service.resetSettings();
	}
	
}
