/*
 * Popup panel listing the sub-tasks of one receive task, with a header label showing the current
 * file and a file counter. The constructor inflates the layout and binds a SubtaskListAdapter as
 * both the list adapter and the item-click listener. It then calls the overridden setup(), which
 * also makes a tap on the label dismiss the panel. onTaskChanged selects which task the adapter
 * exposes, and refresh() redraws the list and rebuilds the label from that task's fields.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

class SubTaskPanel extends PopupPanel {
    LayoutInflater inflater = null;
    private Resources resources = null;
    private SubtaskListAdapter adapter;
    private StringBuffer textBuffer;
    private ListView listView = null;
    private View.OnClickListener clickListener;

    public SubTaskPanel(SFLNearDevReceiveActivity activity, Context ctx, View anchor) {
        super(activity);
        inflater = null;
        listView = null;
        adapter = new SubtaskListAdapter(this);
        textBuffer = new StringBuffer();
        resources = null;
        clickListener = new SubTaskPanelClickListener(this);

        // Without a context or an inflater the content stays null, and PopupPanel.show() then
        // never displays anything.
        View contentView = null;
        if (null != ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null != inflater) {
                contentView = inflater.inflate(R.layout.sflneardevreceivesubtaskview, null);
                ListView subTaskList = (ListView) contentView.findViewById(R.id.sflneardevreceivesubtaskview_subtasklist);
                subTaskList.setAdapter(adapter);
                subTaskList.setOnItemClickListener(adapter);
            }
        }
        setup(ctx, anchor, contentView);
    }

    public void onTaskChanged(int taskIndex) {
        adapter.setPosition(taskIndex);
    }

    @Override
    protected void setup(Context ctx, View anchor, View content) {
        super.setup(ctx, anchor, content);

        if (null != content) {
            TextView taskPathLabel = (TextView) content.findViewById(R.id.sflneardevreceivesubtaskview_tasksrcpath);
            if (null != taskPathLabel) {
                taskPathLabel.setOnClickListener(clickListener);
            }
        }

        if (null == resources){
            // Cached once; refresh() appends the file counter only when this field is set.
            resources = activity.getResources();
        }
    }

    public void refresh(boolean full) {
        // A partial refresh also redraws the list rows; a full one only rebuilds the label.
        if (!full && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        View content = getContentView();
        if (null == content) return;
        TaskState task = adapter.getTask();
        TextView taskPathLabel = (TextView) content.findViewById(R.id.sflneardevreceivesubtaskview_tasksrcpath);

        if (null != task) {
            // This local shadows the cached field, so the check further down still tests the field
            // set in setup().
            Resources resources = activity.getResources();
            textBuffer.delete(0, textBuffer.length());
            if (task.multi) {
                // Label choice for multi-file tasks: a non-empty subTitle wins. Otherwise, with
                // more than one file, the formatted message gets the current file and the count of
                // the others, e.g. 5 files gives currentFile and 4. Failing both, the single file
                // name is used.
                if (!task.subTitle.isEmpty()) {
                    textBuffer.append(task.subTitle);
                } else if (task.totalFiles > 1) {
                    String msg = resources.getString(R.string.multifile_msg_f, task.currentFile, task.totalFiles - 1);
                    textBuffer.append(msg);
                } else {
                    // An empty currentFile falls back to prevFile.
                    String peekItem = task.currentFile.isEmpty() ? task.prevFile : task.currentFile;
                    textBuffer.append(peekItem);
                }
            } else {
                String peekItem = task.currentFile.isEmpty() ? task.prevFile : task.currentFile;
                textBuffer.append(peekItem);
            }
            if (null != this.resources) {
                // Appends the counter, e.g. prevFileCount 3 and totalFiles 10 give "( 3/10 )".
                textBuffer.append("( ").append(String.valueOf(task.prevFileCount)).append("/").append(String.valueOf(task.totalFiles)).append(" )");
            }

            taskPathLabel.setTextColor(Color.WHITE);

            taskPathLabel.setText(textBuffer.toString());
            if (task.running) {
            }
        } else {
            taskPathLabel.setTextColor(Color.WHITE);
            taskPathLabel.setText("fail");
        }
    }

    @Override
    protected void onShown() {
        View content = getContentView();
        if (null != content) {
            ListView subTaskList = (ListView) content.findViewById(R.id.sflneardevreceivesubtaskview_subtasklist);
            // The item-click listener is attached again each time the panel appears.
            subTaskList.setOnItemClickListener(adapter);
        }
    }
}
