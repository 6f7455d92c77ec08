package net.zenvalin.store;

import app.archive.ResultCode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores playlists by ID and keeps a lookup from name and path to ID. Record 0 holds the ID
 * counter, not a playlist.
 */
public class PageStore {

  private Object lock = new Object();
  private static PageStore instance = new PageStore();

  protected PageStore() {
  }

  public PageInfo createInfo() {
    return new PageInfo(this);
  }

  protected PlayListStore newPlayListStore() {
    return new PlayListStore();
  }

  protected PlayListLookupStore newLookupStore() {
    return new PlayListLookupStore();
  }

  /*
   * public int nextId()
   * 
   * Take the next ID from the counter kept in record 0, creating the counter
   * when it does not exist yet. Any record already stored under the returned
   * ID is deleted. Returns 0 on failure.
   */
  public int nextId() {
    int next = 0;
    final PlayListStore session = newPlayListStore();
    final PlayListRecord record = new PlayListRecord();
    record.setId(0);
    session.open();
    try {
      // Makes the read, increment and write of the counter one step for callers sharing this
      // instance.
      synchronized (lock) {
        ResultCode sr = session.readRecord(record);
        // On the first call the counter record is created: this call gets 1 and the next call gets
        // 2.
        if (ResultCode.MRET_ERR_NO_EXIST == sr) {
          next = 1;
          record.setSequence(2);
          record.setModified(0);
          if (ResultCode.MRET_SUCCESS != session.insert(record)) {
            next = 0;
          }
        }
        else if (ResultCode.MRET_SUCCESS == sr) {
          int id = (int) (record.getSequence() & 0x7FFFFFFF);
          next = id;
          if (0x7FFFFFFF == id) {
            record.setSequence(1);
          }
          else {
            record.setSequence(id + 1);
          }

          if (ResultCode.MRET_SUCCESS != session.update(record)) {
            next = 0;
          }
        }
        // A reused ID may still hold an old record. It is removed so the caller gets an empty
        // slot.
        if (next > 0) {
          record.setId(next);
          if (ResultCode.MRET_SUCCESS == session.readRecord(record)) {
            session.removeId(record.getId());
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      session.close();
    }
    return next;
  }

  /**
   * Requires a positive ID. PageInfo.setId never stores zero or less, so an unset ID is
   * rejected here.
   */
  public synchronized ResultCode save(PageInfo info) {
    PlayListLookupStore store = null;
    ResultCode r = ResultCode.MRET_ERR;
    if (null == info || info.getId() <= 0) {
      r = ResultCode.MRET_ERR_INVALID_PARM;
    }
    else {
      PlayListStore session = newPlayListStore();
      r = session.open();
      if (ResultCode.MRET_SUCCESS == r) {
        final PlayListRecord record = new PlayListRecord();
        record.setId(info.getId());
        try {
          r = session.readRecord(record);
          // A missing record is not an error. It decides between insert and update.
          if (ResultCode.MRET_SUCCESS == r || ResultCode.MRET_ERR_NO_EXIST == r) {
            record.setId(info.getId());
            record.setModified(info.getModified());
            final boolean existed = ResultCode.MRET_SUCCESS == r;
            final String oldName = record.getSequenceText();
            final String oldPath = record.getPath();
            record.setSequenceText(info.getSequence());

            record.setPath(info.getPath());
            if (ResultCode.MRET_ERR_NO_EXIST == r) {
              r = session.insert(record);
            }
            else {
              r = session.update(record);
            }

            // The lookup entry is written only after the playlist record is stored, so it never
            // points at an ID that failed to save.
            if (ResultCode.MRET_SUCCESS == r) {
              store = newLookupStore();
              if (ResultCode.MRET_SUCCESS == store.open()) {
                final PlayListLookupRecord link = new PlayListLookupRecord();
                link.setKey(info.getSequence(), info.getPath());
                link.setId(info.getId());
                // The entry for the previous name and path is dropped before the current one is
                // written.
                if (existed) {
                  store.removeByKey(oldName, oldPath);
                }
                // Tries update first and falls back to insert, so one call works for both new and
                // existing keys.
                if (ResultCode.MRET_SUCCESS != store.update(link)) {
                  store.insert(link);
                }
                store.close();
                // Cleared after closing so the finally block does not close the store a second
                // time.
                store = null;
              }
            }
          }
        }
        finally {
          if (null != session)
            session.close();
          if (null != store)
            store.close();
        }
      }
    }
    return r;
  }

  /*
   * public ResultCode collectIds(List ids, String name, boolean includeUnnamed)
   * 
   * Fill the specified list with PlayList IDs. If the name parameter is
   * non-null it will be compared to the PlayList Name and will return only
   * those with an exact match, or with an empty name when includeUnnamed is
   * set. The list is sorted.
   */
  public ResultCode collectIds(List ids, final String name, boolean includeUnnamed) {
    ResultCode r = ResultCode.MRET_ERR;
    PlayListStore session = newPlayListStore();
    PlayListRecord rec = new PlayListRecord();
    try {
      if (null == ids) {
        r = ResultCode.MRET_ERR_INVALID_PARM;
      }
      else {
        r = session.open();
        if (ResultCode.MRET_SUCCESS == r) {
          synchronized (lock) {
            session.openCursor();
            while (session.seekRecord(rec, true)) {
              // Skips record 0, which holds the ID counter.
              if (rec.getId() > 0) {
                if (null == name || name.equals(rec.getSequenceText()) || (includeUnnamed && rec.getSequenceText().isEmpty())) {
                  ids.add(rec.getId());
                }
              }
            }
            session.closeCursor();
          }
          // Sorts after the scan and outside the lock, so the list is returned in ascending ID
          // order.
          Collections.sort(ids);
        }
      }
    }
    finally {
      if (null != session)
        session.close();
    }
    return r;
  }

  public ResultCode load(int id, PageInfo info) {
    ResultCode r = ResultCode.MRET_ERR;
    PlayListStore session = null;
    try {
      if (id <= 0 || null == info) {
        r = ResultCode.MRET_ERR_INVALID_PARM;
      }
      else {
        session = newPlayListStore();
        r = session.open();
        if (ResultCode.MRET_SUCCESS == r) {
          final PlayListRecord record = new PlayListRecord();
          record.setId(id);
          r = session.readRecord(record);
          // The fields of info change only when the read succeeds.
          if (ResultCode.MRET_SUCCESS == r && null != info) {
            info.setId(record.getId());
            info.setModified(record.getModified());
            info.setSequence(record.getSequenceText());
            info.setPath(record.getPath());
          }
        }
      }
    }
    finally {
      if (null != session)
        session.close();
    }
    return r;
  }

  /*
   * public ResultCode removeByName(final String name)
   * 
   * Delete every playlist whose name matches the specified name exactly.
   */
  public ResultCode removeByName(final String name) {
    ArrayList<Integer> ids = new ArrayList<Integer>();
    // Returns the result of the scan. Failures of single deletes are not reported.
    ResultCode r = collectIds(ids, name, false);
    if (ResultCode.MRET_SUCCESS == r) {
      for (Integer id : ids) {
        deleteById(id);
      }
    }
    return r;
  }

  public synchronized ResultCode deleteById(final int id) {
    ResultCode r = ResultCode.MRET_ERR;
    if (id <= 0) {
      r = ResultCode.MRET_ERR_INVALID_PARM;
    }
    else {
      PlayListStore session = null;
      PlayListLookupStore store = null;
      try {
        session = newPlayListStore();
        r = session.open();
        if (ResultCode.MRET_SUCCESS == r) {
          PlayListRecord record = new PlayListRecord();
          record.setId(id);
          // Saved before deleting because the lookup entry is keyed by the old name and path.
          PlayListRecord old = null;
          r = session.readRecord(record);
          if (ResultCode.MRET_SUCCESS == r) {
            old = record;
          }

          // The result is that of the delete. The lookup cleanup only runs if the record existed,
          // and its result is ignored.
          r = session.removeId(id);
          if (null != old) {
            store = newLookupStore();
            if (ResultCode.MRET_SUCCESS == store.open()) {
              store.removeByKey(old.getSequenceText(), old.getPath());
              store.close();
              store = null;
            }
          }
        }
      }
      finally {
        if (null != session)
          session.close();
        if (null != store)
          store.close();
      }
    }
    return r;
  }

  /*
   * public int findId(String name, String path)
   * 
   * Find the playlist ID that matches the specified name or path. Returns 0
   * on no match or error, and when both name and path are null or empty.
   */
  public int findId(String name, String path) {
    int id = 0;
    PlayListLookupStore store = null;
    ResultCode r = ResultCode.MRET_ERR;
    if ((null == name || name.isEmpty()) && (null == path || path.isEmpty())) {}
    else {
      try {
        store = newLookupStore();
        r = store.open();
        if (ResultCode.MRET_SUCCESS == r) {
          final PlayListLookupRecord record = new PlayListLookupRecord();
          // The lookup key is built from name and path together.
          record.setKey(name, path);
          r = store.readRecord(record);
          if (ResultCode.MRET_SUCCESS == r) {
            id = record.getId();
          }
        }
      }
      finally {
        if (null != store)
          store.close();
      }
    }
    return id;
  }
}
