/*
 * Spinner listener that ignores the selected position and works on the spinner's first child view.
 * It replaces that TextView's text with the activity's extractDisplayName of it. When suppressNext
 * is true and the resulting name fails isValidPath, it reapplies the activity's charsetName
 * through applyCharset(charset, false).
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.archive.IoUtils;

class SortOrderSelectListener implements AdapterView.OnItemSelectedListener {
    final SFLBaseExplorerActivity activity;
    
    // when false, the next selection does not apply the charset
    boolean suppressNext;
    
    SortOrderSelectListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
        
        suppressNext = true;
    }
    
    public void setSuppressNext(boolean flag) {
        suppressNext = flag;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        final String charset = activity.charsetName;
        // With a null parent, or a missing child or text, nothing changes and suppressNext keeps
        // its value.
        if (null == parent) {
            // no check needed
        } else {
            TextView tv = (TextView)parent.getChildAt(0);
            if (null != tv) {
                CharSequence cs = tv.getText();
                if (null != cs) {
                    String s = cs.toString();
                    if (null != s) {
                        String actual = activity.extractDisplayName(s);
                        tv.setText(actual);
                        if (suppressNext) {
                            if (!activity.isValidPath(actual)) {
                                activity.applyCharset(charset, false);
                            }
                        }
                        
                        // The flag is reset to true after each handled selection, so a false flag
                        // skips the path check only once.
                        suppressNext = true;
                    }
                }
            }
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView parent) {
        IoUtils.reportMessage(">>>> NothingSelected for SortOrder Spinner");
        suppressNext = true;
    }
    
}
