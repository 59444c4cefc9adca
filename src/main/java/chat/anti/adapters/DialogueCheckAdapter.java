/*
 * Shows a checkable list of SDialogue items, each row a chat title plus a checkbox. The selection
 * lives on the SDialogue objects themselves, so selectAll, clearSelection and toggleSelection flip
 * their flags and call notifyDataSetChanged. getView then redraws each checkbox from isSelected,
 * and callers read the outcome back through getDialogues.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

import com.antiland.R;
import com.parse.ParseUser;

import java.util.List;

public class DialogueCheckAdapter extends ArrayAdapter<SDialogue> {

    protected Context context;
    protected List dialogues;
    /**
     * Current user taken once at construction; its object id is passed to Utils.getChatTitle for
     * every row.
     */
    private ParseUser user;

    public DialogueCheckAdapter(List dialogues, Context context) {
        super(context, R.layout.dialogue_check_view, dialogues);
        this.dialogues = dialogues;
        this.context = context;
        this.user = Utils.getCurrentUser();
    }

    /**
     * Marks every dialogue as selected and redraws the list; an empty list just triggers a redraw.
     */
    public void selectAll() {
        SDialogue dialogue;
        for (int i = 0; i < dialogues.size(); i++) {
            dialogue = (SDialogue) dialogues.get(i);
            dialogue.setSelected(true);
        }
        this.notifyDataSetChanged();
    }

    public List getDialogues() {
        return dialogues;
    }

    /**
     * pos must be a valid index into the list; the dialogue's flag is inverted, e.g. selected
     * becomes unselected.
     */
    public void toggleSelection(int pos) {
        SDialogue dialogue = (SDialogue) dialogues.get(pos);
        dialogue.setSelected(!dialogue.isSelected());
        this.notifyDataSetChanged();
    }

    public void clearSelection() {
        SDialogue dialogue;
        for (int i = 0; i < dialogues.size(); i++) {
            dialogue = (SDialogue) dialogues.get(i);
            dialogue.setSelected(false);
        }
        this.notifyDataSetChanged();
    }

    public static class ViewHolder {
        TextView dialogueText;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialogue_check_view, null);

            viewHolder = new ViewHolder();
            viewHolder.dialogueText = (TextView) convertView.findViewById(R.id.dialogue);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The title is built from the founder id, founder name, the global flag and the display
        // name; Utils.getChatTitle decides how these combine.
        SDialogue dialogue = (SDialogue) dialogues.get(position);

        String stStamp = dialogue.getFounderId();

        String stMessage = dialogue.getFounderName();

        boolean isFromGlobal;
        // Only private of exactly 1 counts as global. Any other value, such as 0 or 2, does not.
        if (dialogue.getPrivate() == 1) isFromGlobal = true;
        else isFromGlobal = false;

        String stSender = dialogue.getDisplayName();

        boolean isChecked = dialogue.isSelected();

        String displayText = Utils.getChatTitle(stStamp, stMessage, isFromGlobal, stSender, user.getObjectId());
        viewHolder.dialogueText.setText(displayText);

        // Set on every bind, so a recycled row never keeps the previous dialogue's check state.
        viewHolder.checkBox.setChecked(isChecked);

        return convertView;
    }
}
