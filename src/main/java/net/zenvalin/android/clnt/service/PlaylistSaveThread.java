/*
 * Saves the player's current playlist on a separate thread as one comma-joined string under key
 * LIST in the MUSICLIST shared preferences, so that it survives restarts.
 */
package net.zenvalin.android.clnt.service;

import java.util.Iterator;

/**
 * 현재 재생하는 음악목록을 보존하는 쓰레드
 */
class PlaylistSaveThread extends Thread {
    final MusicPlayer player;
    PlaylistSaveThread(MusicPlayer player) { this.player = player; }
    @Override
    public void run() {
        // Locks player.currentItem so that this save runs one at a time with other code locking
        // the same object; threadStarted stays true only while the save is under way.
        synchronized (player.currentItem) {
            try {

                player.threadStarted = true;
                //재생목록얻기
                StringBuffer sb = new StringBuffer();
                // Builds the stored text in playlist order: ids 3, 7 and 12 become "3,7,12".
                Iterator<Integer> it = player.playlist.iterator();
                while(it.hasNext()) {
                    Integer i = it.next();
                    if (sb.length() > 0) { sb.append(","); }
                    sb.append(i);
                }

                //보존하기
                android.content.SharedPreferences sp = player.context.getSharedPreferences("MUSICLIST",0);
                android.content.SharedPreferences.Editor ed = sp.edit();
                // An empty playlist stores the empty string.
                ed.putString("LIST", sb.length() > 0 ? sb.toString() : "");
                ed.commit();

            } catch (Exception e) {
            } finally {
                player.threadStarted = false;
            }
        }
    }
}
