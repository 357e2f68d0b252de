/*
 * Collects a recipient's name and phone number, typed in or filled from the device contacts, and
 * hands them back to the calling activity as a result. Picking a contact starts the system picker.
 * onActivityResult then reads the chosen contact's name and looks up its phone numbers in a second
 * query. Leaving through the back key or the header's left button runs the same onBackPressed,
 * which sets the result only when both fields hold text.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.classroom.PFParticpationActivity;

public class PFPickRecieverActivity extends BaseActivity implements PFHeader.PFHeaderListener{
    private PFHeader header;
    private EditText nameInput;
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfpick_reciever);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews(){
        nameInput = (EditText)findViewById(R.id.input_nickname);
        phoneInput = (EditText)findViewById(R.id.input_phone);

        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header.setDefaultTitle("邀请好友","");
        header.setListener(this);
    }

    @Override
    protected void initEvents(){
    }

    @Override
    public void onBackPressed(){
        // Both fields must be non-empty before a result is set; otherwise the caller gets the
        // default cancelled result. The check is on the raw text, so a name of only spaces passes
        // and is sent as an empty string after trim.
        if(!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(phoneInput.getText())) {
            Intent data = new Intent();
            PFParticpationActivity.Reciever reciever = new PFParticpationActivity.Reciever();
            reciever.setPhone(phoneInput.getText().toString().trim());
            reciever.setName(nameInput.getText().toString().trim());
            data.putExtra("RECIEVER",reciever);
            // The result must be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            setResult(RESULT_OK,data);
        }
        super.onBackPressed();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
    }

    public void onPickContact(View v){
        Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            // The picker returns a URI for one contact. Its first row supplies the display name
            // and the _ID used to find phone numbers.
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String username = cursor.getString(cursor               
                                  .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));

            // Phone numbers live in a separate table and are matched by CONTACT_ID through the
            // bound "?" argument.
            Cursor phone = reContentResolverol.query(                            
                               ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                               null,
                               ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
                               new String[]{String.valueOf(contactId)},
                               null);

            // Each phone row overwrites both fields, so a contact with two numbers ends with the
            // second one shown. A contact with no numbers leaves the fields unchanged.
            while (phone.moveToNext()) {
                String usernumber = phone.getString(phone.getColumnIndex(
                                             ContactsContract.CommonDataKinds.Phone.NUMBER));
                nameInput.setText(username);
                phoneInput.setText(usernumber);
            }
            phone.close();
        }
    }

}
