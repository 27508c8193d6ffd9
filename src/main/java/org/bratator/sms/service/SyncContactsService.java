/*
 * Gathers the device's contacts into QueuedSyncContact items and adds them to the app inbox. A
 * first pass over all raw contacts builds one item per aggregate contact ID in a map that the
 * three later passes share to attach phone numbers, email addresses and group titles. Rows for
 * contact IDs not found in that map are skipped. Only items that received a name, which only the
 * phone pass sets, are queued, so contacts with no usable phone row are left out. The
 * "server_extra" string from the intent is copied onto every item.
 */
package org.bratator.sms.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bratator.sms.App;
import org.bratator.sms.QueuedSyncContact;
import org.bratator.sms.QueuedSyncContact.CustomParam;

public class SyncContactsService extends IntentService {
	 private App app;

	 public SyncContactsService(String name) {
		  super(name);
	 }

	 public SyncContactsService() {
		  this("SyncContactsService");
	 }

	 @Override
	 public void onCreate() {
		  super.onCreate();

		  app = (App) getApplicationContext();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent) {
		  // get raw contacts
		  String serverExtra = intent.getStringExtra("server_extra");

		  // The map gives lookup by contact ID for the later passes, and the list keeps items in
		  // first-seen order, which is the order they reach the inbox.
		  Map<Integer, QueuedSyncContact> mapIdToQueuedSyncContact = new HashMap<Integer, QueuedSyncContact>();
		  List<QueuedSyncContact> lstQueuedSyncContacts = new LinkedList<QueuedSyncContact>();

		  // Raw contacts are sorted by raw ID, and several raw contacts can belong to one
		  // aggregate contact, so one item may collect several raw entries.
		  Cursor cursor = getContentResolver().query(
					 RawContacts.CONTENT_URI,
					 new String[]{
						  RawContacts._ID,
						  RawContacts.VERSION,
						  RawContacts.ACCOUNT_TYPE,
						  RawContacts.ACCOUNT_NAME,
						  RawContacts.SOURCE_ID,
						  RawContacts.CONTACT_ID
					 },
					 null,
					 null,
					 RawContacts._ID);

		  int contactIdColumn = cursor.getColumnIndex(RawContacts.CONTACT_ID);
		  int rawColumn = cursor.getColumnIndex(RawContacts._ID);
		  int versionColumn = cursor.getColumnIndex(RawContacts.VERSION);
		  int syncTypeColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
		  int syncAccountColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
		  int sourceIdColumn = cursor.getColumnIndex(RawContacts.SOURCE_ID);

		  while (cursor.moveToNext()) {
				int contactId = cursor.getInt(contactIdColumn);
				int rawId = cursor.getInt(rawColumn);

				// Example: raw contacts 5 and 9 that both carry contact ID 3 produce one item for
				// contact 3, which holds two raw contacts.
				QueuedSyncContact queuedSyncContact = mapIdToQueuedSyncContact.get(contactId);

				if (queuedSyncContact == null) {
					 queuedSyncContact = new QueuedSyncContact(app);
					 queuedSyncContact.setContactId(contactId);
					 queuedSyncContact.setServerExtra(serverExtra);
					 lstQueuedSyncContacts.add(queuedSyncContact);
					 mapIdToQueuedSyncContact.put(contactId, queuedSyncContact);
				}

				queuedSyncContact.addRawContact(
						  rawId,
						  cursor.getInt(versionColumn),
						  cursor.getString(syncTypeColumn),
						  cursor.getString(syncAccountColumn),
						  cursor.getString(sourceIdColumn));
		  }
		  // The raw-contact map must be complete before the detail passes run, because they only
		  // attach to contact IDs that are already in it.
		  cursor.close();

		  addPhoneNumbers(mapIdToQueuedSyncContact);
		  addEmailAddresses(mapIdToQueuedSyncContact);
		  addGroupMemberships(mapIdToQueuedSyncContact);

		  for (QueuedSyncContact queuedSyncContact : lstQueuedSyncContacts) {
				if (queuedSyncContact.getName() != null) {
					 app.inbox.addItem(queuedSyncContact);
				}
		  }
	 }

	 void addPhoneNumbers(Map<Integer, QueuedSyncContact> mapIdToQueuedSyncContact) {
		  // Selecting Data rows by the phone MIME type returns one row per phone number, and
		  // DISPLAY_NAME is that of the aggregate contact the row belongs to.
		  Cursor cursor = getContentResolver().query(
					 ContactsContract.Data.CONTENT_URI,
					 new String[]{
						  ContactsContract.Data._ID,
						  ContactsContract.Contacts.DISPLAY_NAME,
						  Phone.NUMBER,
						  Phone.CONTACT_ID,
						  Data.RAW_CONTACT_ID,
						  Data.DATA_VERSION,
						  Phone.IS_PRIMARY,
						  Phone.TYPE
					 },
					 Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
					 null,
					 ContactsContract.Data._ID);

		  int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		  int phoneColumn = cursor.getColumnIndex(Phone.NUMBER);
		  int contactIdColumn = cursor.getColumnIndex(Phone.CONTACT_ID);
		  int isPrimaryColumn = cursor.getColumnIndex(Phone.IS_PRIMARY);
		  int phoneTypeColumn = cursor.getColumnIndex(Phone.TYPE);
		  int versionColumn = cursor.getColumnIndex(Data.DATA_VERSION);
		  int rawColumn = cursor.getColumnIndex(Data.RAW_CONTACT_ID);

		  while (cursor.moveToNext()) {
				String name = cursor.getString(nameColumn);
				String number = cursor.getString(phoneColumn);
				int contactId = cursor.getInt(contactIdColumn);
				// IS_PRIMARY is stored as an integer, so any positive value is treated as primary.
				boolean isPrimary = cursor.getInt(isPrimaryColumn) > 0;
				int version = cursor.getInt(versionColumn);
				int type = cursor.getInt(phoneTypeColumn);
				int rawId = cursor.getInt(rawColumn);

				// Rows without a name or number are dropped before the lookup. All rows of one
				// contact carry the same aggregate display name, so calling setName once per
				// number gives the same result each time.
				if (name != null && number != null) {
					 QueuedSyncContact queuedSyncContact = mapIdToQueuedSyncContact.get(contactId);

					 if (queuedSyncContact == null) {
						  continue;
					 }

					 queuedSyncContact.setName(name);
					 // The integer Phone.TYPE is attached as a custom "type" parameter next to the
					 // number, its data version and its raw contact ID.
					 queuedSyncContact.addVariable(
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
								number,
								version,
								isPrimary,
								rawId,
								new CustomParam("type", type)
					 );
				}
		  }

		  cursor.close();
	 }

	 void addEmailAddresses(Map<Integer, QueuedSyncContact> mapIdToQueuedSyncContact) {
		  Cursor cursor = getContentResolver().query(
					 ContactsContract.Data.CONTENT_URI,
					 new String[]{
						  ContactsContract.Data._ID,
						  Email.DATA,
						  Email.CONTACT_ID,
						  Email.RAW_CONTACT_ID,
						  Email.DATA_VERSION,
						  Email.IS_PRIMARY,
						  Email.TYPE
					 },
					 Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
					 null,
					 ContactsContract.Data._ID);

		  int isPrimaryColumn = cursor.getColumnIndex(Email.IS_PRIMARY);
		  int emailColumn = cursor.getColumnIndex(Email.DATA);
		  int contactIdColumn = cursor.getColumnIndex(Email.CONTACT_ID);
		  int rawColumn = cursor.getColumnIndex(Email.RAW_CONTACT_ID);
		  int emailTypeColumn = cursor.getColumnIndex(Email.TYPE);
		  int versionColumn = cursor.getColumnIndex(Data.DATA_VERSION);

		  // Email rows are attached without a null check on the address and never set the name, so
		  // a contact with only email addresses stays nameless and is not queued.
		  while (cursor.moveToNext()) {
				int contactId = cursor.getInt(contactIdColumn);
				boolean isPrimary = cursor.getInt(isPrimaryColumn) > 0;

				QueuedSyncContact queuedSyncContact = mapIdToQueuedSyncContact.get(contactId);

				if (queuedSyncContact == null) {
					 continue;
				}

				String email = cursor.getString(emailColumn);
				int type = cursor.getInt(emailTypeColumn);

				queuedSyncContact.addVariable(
						  ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						  email,
						  cursor.getInt(versionColumn),
						  isPrimary,
						  cursor.getInt(rawColumn),
						  new CustomParam("type", type)
				);
		  }

		  cursor.close();
	 }

	 void addGroupMemberships(Map<Integer, QueuedSyncContact> mapIdToQueuedSyncContact) {
		  // All group titles are loaded into a map first, so each membership row resolves its
		  // title with a map lookup instead of a query per row.
		  Cursor groupCursor = getContentResolver().query(
					 ContactsContract.Groups.CONTENT_URI,
					 new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
					 null,
					 null,
					 ContactsContract.Groups._ID);

		  Map<Integer, String> mapIdToGroupTitle = new HashMap<Integer, String>();

		  int groupIdCol = groupCursor.getColumnIndex(ContactsContract.Groups._ID);
		  int groupTitleCol = groupCursor.getColumnIndex(ContactsContract.Groups.TITLE);

		  while (groupCursor.moveToNext()) {
				int groupId = groupCursor.getInt(groupIdCol);
				String groupTitle = groupCursor.getString(groupTitleCol);

				mapIdToGroupTitle.put(groupId, groupTitle);
		  }
		  groupCursor.close();

		  Cursor cursor = getContentResolver().query(
					 ContactsContract.Data.CONTENT_URI,
					 new String[] {
						  ContactsContract.Data._ID,
						  GroupMembership.GROUP_ROW_ID,
						  GroupMembership.CONTACT_ID,
						  GroupMembership.DATA_VERSION,
						  GroupMembership.RAW_CONTACT_ID,
						  Data.DATA2
					 },
					 Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'",
					 null,
					 ContactsContract.Data._ID);

		  int groupIdColumn = cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
		  int contactIdColumn = cursor.getColumnIndex(GroupMembership.CONTACT_ID);
		  int versionColumn = cursor.getColumnIndex(GroupMembership.DATA_VERSION);
		  int rawColumn = cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID);

		  while (cursor.moveToNext()) {
				int contactId = cursor.getInt(contactIdColumn);

				QueuedSyncContact queuedSyncContact = mapIdToQueuedSyncContact.get(contactId);

				if (queuedSyncContact == null) {
					 continue;
				}

				int groupId = cursor.getInt(groupIdColumn);
				// GROUP_ROW_ID refers to Groups._ID. A missing group and a group stored with a
				// null title both give null here, and the membership is skipped.
				String groupTitle = mapIdToGroupTitle.get(groupId);

				if (groupTitle == null) {
					 continue;
				}

				int rawId = cursor.getInt(rawColumn);

				// Group memberships are always added as non-primary and carry no custom parameter,
				// unlike phone and email rows.
				queuedSyncContact.addVariable(
						  GroupMembership.CONTENT_ITEM_TYPE,
						  groupTitle,
						  cursor.getInt(versionColumn),
						  false,
						  rawId
				);
		  }

		  cursor.close();
	 }}
