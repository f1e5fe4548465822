/*
 * Sends the typed text to every recipient as a multipart SMS. It first records an outbox row for
 * each recipient, so the row id can be carried in that message's sent and delivery broadcasts. The
 * first send in a new conversation turns the picker's recipients into the activity's fixed
 * recipientAddresses and hides the picker.
 */
package com.galrazo.messenger;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;

import com.galrazo.smsutil.MessageUtils;
import com.galrazo.spamblocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SendButtonListener implements View.OnClickListener {
    
    final MessagesActivity activity;
    
    SendButtonListener(MessagesActivity activity) {
        this.activity = activity;
    }

    @TargetApi(19)
    @Override
    public void onClick(View view) {
        
            SmsManager sms = SmsManager.getDefault();
            // Recipients come from the picker plus any fixed addresses, split on the ", "
            // separator used when ConversationListFragment joins them.
            List<String> recipientList = activity.recipientPicker.getRecipientList();
            
            if (activity.recipientAddresses != null) {
                String[] recipients = activity.recipientAddresses.split(", ");
                recipientList.addAll(Arrays.asList(recipients));
            }

            // Nothing happens without at least one recipient and non-empty text; the input is then
            // left as it is.
            if (recipientList.size() > 0 && activity.messageInput.getText() != null
                    && activity.messageInput.getText().length() > 0) {
                
                // -1 means no thread yet; the thread is resolved from the picker's recipients
                // only.
                if (activity.threadId == -1) {
                    activity.threadId = MessageUtils.getThreadId(activity.getBaseContext(),
                            activity.recipientPicker.getRecipientsString());
                }
                
                String messageText = activity.messageInput.getText().toString();
                
                long timestamp = System.currentTimeMillis();
                
                // Splits the text into SMS-sized parts; the same list of parts is sent to each
                // recipient.
                ArrayList<String> messages = sms.divideMessage(messageText);
                
                String [] recipients = new String [recipientList.size()];
                recipientList.toArray(recipients);
                // Counted before any insert; when it is zero, the message list is refreshed after
                // sending.
                int oldOutboxMessagesNumber = MessageUtils.countOutboxMessages(activity.getBaseContext(),
                            recipients);
                
                for (String number : recipientList) {

                    // Each recipient gets its own outbox row, and that row's id becomes the sms_id
                    // extra of both broadcasts.
                    long localId = MessageUtils.insertOutboxSms(activity.getBaseContext(), number, messageText,
                            timestamp, activity.threadId);
                    
                    Intent sentIntent = new Intent("android.provider.Telephony.SMS_SEND");
                    sentIntent.putExtra("sms_id", localId);
                    Intent deliveryReport = new Intent("android.provider.Telephony.SMS_DELIVER");
                    deliveryReport.putExtra("sms_id", localId);

                    // a distinct request code per message keeps each pending intent's sms_id
                    PendingIntent sentPI = PendingIntent.getBroadcast(activity.getBaseContext(), (int) localId,
                            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent deliveryPI = PendingIntent.getBroadcast(activity.getBaseContext(), (int) localId,
                            deliveryReport, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
                    ArrayList<PendingIntent> deliverIntents = new ArrayList<PendingIntent>();
                    sendIntents.add(sentPI);
                    deliverIntents.add(deliveryPI);

                    // Each part list goes with one sent intent and one delivery intent.
                    sms.sendMultipartTextMessage(number, null, messages, sendIntents, deliverIntents);
                }
                

                if (oldOutboxMessagesNumber <= 0) {
                    activity.refreshMessages();
                }
                
                // After the first send, the picker's recipients become recipientAddresses. The
                // picker is cleared and hidden so that later sends reuse the fixed list.
                if (activity.recipientAddresses == null) {
                    activity.recipientAddresses = activity.recipientPicker.getRecipientsString();
                    activity.recipientPicker.clearRecipients();
                    activity.findViewById(R.id.receiversLayer).setVisibility(View.GONE);
                    activity.refreshMessages();
                }
                // The input is cleared only after the messages have been handed to SmsManager.
                activity.messageInput.getText().clear();
            }
    }
}
