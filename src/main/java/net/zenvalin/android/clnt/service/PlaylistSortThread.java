/*
 * Loads the user's playlist ids from MediaPlayListDbManager into the player's empty playlist and
 * parses each item's path into songInfoMap. Then it reorders the playlist by the comma-separated
 * id list saved under "MUSICLIST"/"LIST" in shared preferences. All of this runs while holding
 * player.currentItem.
 */
package net.zenvalin.android.clnt.service;

import android.app.Activity;
import android.content.SharedPreferences;

import app.archive.ResultCode;

import java.util.Vector;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaPlayListDbManager;

class PlaylistSortThread extends Thread {

	final MusicPlayer player;
	
	PlaylistSortThread(final MusicPlayer player) {
		super();
		this.player = player;
	}
	
	@Override
	public void run() {
			// currentItem is reused as the load buffer for every key, so it stays locked for the
			// whole run.
			synchronized(player.currentItem) {
			// Only an empty playlist is loaded and sorted
			if(player.playlist.size() > 0) return;

			MediaPlayListDbManager.getInstance().collectIds(
					player.playlist,
					AppPrefs.getInstance().getUserId(),
					true);

			// Entries whose load or parse throws are skipped and get no songInfoMap entry.
			for(int key : (Vector<Integer>) player.playlist) {
				try {
					if(ResultCode.MRET_SUCCESS == MediaPlayListDbManager.getInstance().load(key, player.currentItem)) {
						synchronized(player.songInfo){
							player.songInfo.reset();
							if(ResultCode.MRET_SUCCESS == player.songInfo.parse(player.currentItem.getPath())) {
								if(player.songInfo.fileName.isEmpty()) {
									// A path that parses but gives no file name is stored as a
									// plain local path, with empty server and token.
									player.songInfoMap.put(key, new StringHolder("", "", player.currentItem.getPath()));
								}
								else {
									player.songInfoMap.put(key, new StringHolder(player.songInfo.ptpServer, player.songInfo.token, player.songInfo.filePath));
								}
							}
							else {
								player.songInfoMap.put(key,  new StringHolder("", "", player.currentItem.getPath()));
							}
						}
					}
				} catch (Exception ex) {}
			}

			try {
                SharedPreferences sharedpref = player.context.getSharedPreferences("MUSICLIST", Activity.MODE_PRIVATE);
                String musiclist = sharedpref.getString("LIST", "");
			    // Each id's index in the saved list becomes its sort position; "12,4,9" maps 12→0,
			    // 4→1, 9→2, and parts that are not integers are skipped.
			    String[] list = musiclist.split(",");
			    if(null != list && list.length > 0) {                
					java.util.Hashtable<Integer, Integer> order = new java.util.Hashtable<Integer, Integer>();
					int count = 0;
                    for(String fileid : list) {
                        try {
                        	Integer id = Integer.parseInt(fileid);
                        	try {
                                order.put(id,  count++);                        		
                        	} catch(Exception ex) {}
                        } catch(Exception ex) {}
                    }
                    
                    synchronized(player.pendingTask) {
                        // The order is set and the sort run together under pendingTask's lock, so
                        // the comparator can't change mid-sort.
                        player.pendingTask.setOrder(order);
                        java.util.Collections.sort(player.playlist, player.pendingTask);                    
                    }
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
}
