package com.quickblox.sample.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBIncomingMessagesManager;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.sample.managers.DialogsManager;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.sample.utils.qb.QbChatDialogMessageListenerImp;
import com.quickblox.sample.utils.qb.QbDialogUtils;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One dialog's conversation: its messages oldest first, an input and a send button. Messages the
 * other occupants send arrive through the incoming messages listener while the screen exists. The
 * screen always finishes with RESULT_OK and the dialog's id under "dialogId".
 */
public class ChatActivity extends BaseActivity {
    private static final String TAG = ChatActivity.class.getSimpleName();
    private static final String EXTRA_DIALOG = "dialog";
    private static final String EXTRA_DIALOG_ID = "dialogId";
    /**
     * A page that comes back this full makes loadChatHistory ask for the next one.
     */
    private static final int MESSAGES_PER_PAGE = 100;
    /**
     * The request code startWithUsers uses when it opens this screen.
     */
    private static final int REQUEST_DIALOG_ID_FOR_UPDATE = 165;

    private QBChatDialog dialog;
    private ArrayList<QBChatMessage> messages = new ArrayList<>();
    private MessagesAdapter adapter;
    private EditText etMessage;
    private QBIncomingMessagesManager incomingMessagesManager;
    /**
     * The manager reports messages of every dialog, so this filters on the dialog id.
     */
    private QBChatDialogMessageListener messageListener = new QbChatDialogMessageListenerImp() {
        @Override
        public void processMessage(String dialogId, QBChatMessage message, Integer senderId) {
            // dialog is set in onCreate before this listener is added, so it is not null here.
            if (TextUtils.equals(dialog.getDialogId(), dialogId)) {
                addMessage(message);
            }
        }
    };

    public static void startForResult(Activity activity, int requestCode, QBChatDialog dialog) {
        // Same as the four-argument form with isNewDialog false.
        startForResult(activity, requestCode, dialog, false);
    }

    /**
     * isNewDialog tells that the caller has just created the dialog. Its history is loaded all the
     * same, because creating a one-to-one dialog that exists already returns that dialog.
     */
    public static void startForResult(Activity activity, int requestCode, QBChatDialog dialog, boolean isNewDialog) {
        // isNewDialog is not put in the intent, so the screen opens the same way either way.
        Intent intent = new Intent(activity, ChatActivity.class);
        // The dialog travels as a Serializable extra; onCreate reads it back under the same key.
        intent.putExtra(EXTRA_DIALOG, dialog);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the one-to-one dialog with the users as the Matches tab does: creates it (or gets the
     * existing one), tells the other occupant by system message and starts this screen. The caller's
     * progress dialog is closed either way.
     */
    public static void startWithUsers(final Activity activity, List<QBUser> users, final Dialog progress) {
        ChatHelper.getInstance().createDialogWithSelectedUsers(users, "", new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle bundle) {
                // Dismissed first in both branches, so the progress never outlives the request.
                progress.dismiss();
                // A fresh DialogsManager with no listeners, used only to send. A null system
                // messages manager (not logged in) means nothing is sent.
                new DialogsManager().sendSystemMessageAboutCreatingDialog(QBChatService.getInstance().getSystemMessagesManager(), dialog);
                // Uses this class's request code, not one chosen by the caller.
                startForResult(activity, REQUEST_DIALOG_ID_FOR_UPDATE, dialog, true);
            }

            @Override
            public void onError(QBResponseException e) {
                progress.dismiss();
                Toast.makeText(activity, R.string.dialogs_creation_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The intent must carry the dialog; the lines below call getDialogId on it.
        dialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);

        // Set once, so every way of leaving the screen tells the caller which dialog to refresh.
        Intent result = new Intent();
        result.putExtra(EXTRA_DIALOG_ID, dialog.getDialogId());
        setResult(RESULT_OK, result);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(QbDialogUtils.getDialogName(dialog));
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new MessagesAdapter();
        ListView lvMessages = findViewById(R.id.lvMessages);
        lvMessages.setAdapter(adapter);
        etMessage = findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Null while chat is not logged in. Then only the loaded history and this screen's own
        // sends are shown.
        incomingMessagesManager = QBChatService.getInstance().getIncomingMessagesManager();
        if (incomingMessagesManager != null) {
            incomingMessagesManager.addDialogMessageListener(messageListener);
        } else {
            Log.d(TAG, "Not logged in to chat; new messages show when the screen is opened again");
        }
        // Skip 0 starts from the oldest page.
        loadChatHistory(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (incomingMessagesManager != null) {
            // Removed from the same manager it was added to, so a finished screen stops receiving
            // messages.
            incomingMessagesManager.removeDialogMessageListrener(messageListener);
        }
    }

    /**
     * Loads the stored messages page by page, oldest first, until a page is shorter than
     * MESSAGES_PER_PAGE.
     */
    private void loadChatHistory(final int skip) {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(MESSAGES_PER_PAGE);
        requestBuilder.setSkip(skip);
        QBRestChatService.getDialogMessages(dialog, requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> page, Bundle bundle) {
                for (QBChatMessage message : page) {
                    addMessage(message);
                }
                // With 230 stored messages this makes three requests, with skip 0, 100 and 200.
                // With exactly 200 it makes a third request that returns an empty page, and the
                // loading stops there.
                if (page.size() == MESSAGES_PER_PAGE) {
                    loadChatHistory(skip + page.size());
                }
            }

            @Override
            public void onError(QBResponseException e) {
                // A failed page ends the paging; the messages already added stay listed.
                Log.d(TAG, "Loading messages failed: " + e.getMessage());
                Toast.makeText(ChatActivity.this, R.string.chat_history_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendMessage() {
        // The text is trimmed, so input that is only whitespace is not sent.
        String text = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        QBChatMessage message = new QBChatMessage();
        message.setDialogId(dialog.getDialogId());
        message.setBody(text);
        // sendToChat: occupants logged in to chat get it through their incoming messages listeners.
        QBRestChatService.createMessage(message, true).performAsync(new QBEntityCallback<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage sent, Bundle bundle) {
                // The input is cleared only on success, so the text stays for another try after a
                // failure.
                etMessage.setText("");
                // The message the server returns carries its id, so the copy that also comes
                // through the listener is dropped by addMessage.
                addMessage(sent);
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, "Sending failed: " + e.getMessage());
                Toast.makeText(ChatActivity.this, R.string.chat_send_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends the message unless it is listed already (a message can come both with the history and
     * through the listener).
     */
    private void addMessage(QBChatMessage message) {
        // A linear scan by id. TextUtils.equals treats two null ids as equal.
        for (QBChatMessage shown : messages) {
            if (TextUtils.equals(shown.getId(), message.getId())) {
                return;
            }
        }
        messages.add(message);
        // The adapter is backed by this same list, so notifying it is enough to show the new row.
        adapter.notifyDataSetChanged();
    }

    private boolean isMine(QBChatMessage message) {
        QBUser currentUser = ChatHelper.getCurrentUser();
        // With no current user, or no id, every message counts as the other person's.
        return currentUser != null && currentUser.getId() != null && currentUser.getId().equals(message.getSenderId());
    }

    /**
     * A row per message: the sender ("You", or the dialog's name for the other person) over the text.
     */
    private class MessagesAdapter extends ArrayAdapter<QBChatMessage> {
        MessagesAdapter() {
            // ArrayAdapter keeps this list itself rather than a copy, which is why addMessage can
            // append to messages directly.
            super(ChatActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super fills text1 with the message's toString; both rows are set again below.
            View view = super.getView(position, convertView, parent);
            QBChatMessage message = getItem(position);
            TextView tvSender = view.findViewById(android.R.id.text1);
            TextView tvBody = view.findViewById(android.R.id.text2);
            tvSender.setText(isMine(message) ? getString(R.string.chat_you) : QbDialogUtils.getDialogName(dialog));
            tvBody.setText(message.getBody());
            return view;
        }
    }
}
