package net.zenvalin.android.client.view;

import java.util.Map;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileMessage;

/**
 * The received message being saved from the message list. checkFile takes the stored message
 * header, prepareSave the "receive" message the sender built (SendFileWork through
 * ReceiveRequest.buildMessage), parsed through FileMessage:
 * wait id/device sub id, note/expiry date, upid/name of the device that holds the files, its
 * owner, sender name/id, first file name, item count and details, shared folder, then an optional
 * filter with the selected items.
 */
class RecvMsgSession {

	final SFLRecvMsgListActivity activity;

	/** a download task already took the message */
	boolean downloaded = false;

	/** name of the sender's device that holds the files */
	String userName = "";
	/** upid of the sender's device that holds the files */
	String serverName = "";
	/** user id of that device's owner */
	String fileId = "";
	/** shared folder on the sender's device */
	String saveName = "";
	/** first file inside saveName, for method 1 */
	String subPath = "";
	/**
	 * the sender's method; the app's own sender writes none (the number where it would stand names
	 * the recipient device's sub, option2)
	 */
	int mode = 0;
	int option1 = 0;
	int option2 = 0;
	/** expiry, UTC epoch seconds: with option1 the wait the sender's device logs this device in for */
	long expireTime = 0L;
	/** false for a single file, which is fetched as one item */
	boolean directDownload = false;
	/** received files never remove the sender's copy */
	boolean keepSource = true;
	/** no filter: everything under saveName */
	boolean allFiles = true;
	/** "negative" when the selected items are left out, else "positive" */
	String fileFilter = "positive";
	/** selected items: name to FileInfo.describe text */
	Map<String, String> selectedItems = null;

	RecvMsgSession(SFLRecvMsgListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the stored message header (its read and downloaded state); an empty one is not a
	 * message.
	 */
	ResultCode checkFile(String messageHeader) {
		downloaded = false;
		if (null == messageHeader || messageHeader.isEmpty()) {
			return ResultCode.MRET_ERR_INVALID_MSG;
		}
		FileMessage msg = new FileMessage();
		ResultCode rc = msg.parseMessage(messageHeader);
		if (ResultCode.MRET_SUCCESS == rc) {
			downloaded = msg.isDownloaded();
		}
		return rc;
	}

	/**
	 * Reads the receive message. listOnly stops before the selected items, which a file list
	 * save does not need.
	 */
	@SuppressWarnings("unchecked")
	ResultCode prepareSave(String receiveMessage, boolean listOnly) {
		FileMessage msg = new FileMessage();
		ResultCode rc = msg.processInput(receiveMessage, listOnly);
		if (ResultCode.MRET_SUCCESS != rc) {
			return rc;
		}
		if (null == receiveMessage) {
			return ResultCode.MRET_ERR_INVALID_MSG;
		}
		option1 = msg.fileNumber;
		option2 = msg.fileAttribute;
		fileId = TextUtil.nonNullOrDefault(msg.fileType, "", false);
		expireTime = msg.modifiedTime;
		serverName = TextUtil.nonNullOrDefault(msg.filePath, "", false);
		userName = TextUtil.nonNullOrDefault(msg.fileNote, "", false);
		saveName = TextUtil.nonNullOrDefault(msg.decodedName, "", false);
		subPath = TextUtil.nonNullOrDefault(msg.folderName, "", false);
		allFiles = !msg.hasFilter;
		fileFilter = msg.negativeFilter ? "negative" : "positive";
		selectedItems = msg.extraParams;
		directDownload = msg.hasFilter || 1 != msg.itemCount;
		keepSource = true;
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * True once a download task took the message.
	 */
	boolean isSaved() {
		return downloaded;
	}
}
