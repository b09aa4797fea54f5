/*
 * Persists CsmsMessage objects in an RMS record store named at construction, opening and closing
 * the store inside every synchronized call. Each record holds a version, state, count, title,
 * subject, content and timestamp in a fixed order that every reader must follow. listRecordIds
 * orders ids by sortOrder, and saveMessage calls trimRecords, which deletes from the end of that
 * order to keep 200 records and 1024 bytes free. markBusy clears ready, and each save, delete or
 * clear sets it again.
 */
package mbridge.csms.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import mbridge.csms.api.CsmsMessage;

/* MessageStore - Message Store RMS */
public final class MessageStore {
	private String storeName;
	private int sortOrder; /*- 0=record id descending, 3=timestamp descending, otherwise record id ascending */
	private boolean ready = true; /* reset to true after every store change */
	public boolean isReady() { return ready; }
	public void markBusy() { ready = false; }

	public MessageStore(String name) { storeName = name; sortOrder = 0; }

	public MessageStore(String name, int order) { storeName = name; sortOrder = order; }

	/**
	 * Deletes from the end of the order, so sortOrder 0 drops the lowest ids and sortOrder 3 the
	 * oldest timestamps. With 203 ids, i falls to 202, 201 and 200, deleting three records, and
	 * stops at 200 unless free space stays under 1024 bytes. Reaching exclude ends trimming at
	 * once, so the record just saved survives.
	 */
	public synchronized void trimRecords(int exclude) {
		final int[] ids = listRecordIds();
		final int total = ids.length;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);

			int i = total;
			while ((i > 200 || rs.getSizeAvailable() < 1024) && ((--i) >= 0)) { /*- 200 messages max */
				if (ids[i] != exclude) {
					rs.deleteRecord(ids[i]);
				} else {
					break; /*- stop at the excluded record */
				}
			}

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}
	}

	public synchronized int saveMessage(CsmsMessage msg, int id) {
		RecordStore rs = null;
		boolean trim = false;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			// The check uses the count before this write, so trimming starts once the store
			// already holds 201 records.
			if (rs.getNumRecords() > 200 || rs.getSizeAvailable() < 1024) {  /*- 200 messages max */
				trim = true;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeMessage(dos, msg);
			final byte[] data = baos.toByteArray();
			// setRecord needs an existing id; any failure is swallowed and the id passed in is
			// returned unchanged.
			if (id > 0) { /*- if id exists use Update */
				rs.setRecord(id, data, 0, data.length);
			} else { /*- otherwise Insert */
				id = rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			rs = null;

		} catch (RecordStoreNotOpenException se) {

		} catch (RecordStoreException e) {

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}
		ready = true;
		// Trimming runs after the store is closed because trimRecords opens its own handle, and
		// the reentrant lock lets this nested synchronized call proceed.
		if (trim) { trimRecords(id); }

		return id;
	}

	private void writeMessage(DataOutputStream dos, CsmsMessage msg) {
		try {
			// This field order is the record layout; changing it requires the same change in
			// loadMessage, loadMessages and readTimestamp.
			dos.writeInt(1); /*- Version */
			dos.writeInt(msg.getState());
			dos.writeInt(msg.getCount());
			dos.writeUTF(msg.getTitle());
			dos.writeUTF(msg.getSubject());
			dos.writeUTF(msg.getContent());
			dos.writeLong(msg.getTimestamp());

		} catch (Exception e) { }
	}


	public synchronized void deleteMessage(int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true); /*- Create if not exist */
			// A missing id makes deleteRecord throw, which is ignored, and ready is still reset.
			rs.deleteRecord(id);
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}
		ready = true;
	}

	public synchronized void clearAll() {
		try {
			// Removes the whole store, so the next openRecordStore with create true starts an
			// empty one.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) { }
		ready = true;
	}

	public synchronized CsmsMessage loadMessage(int id) {
		// On any read failure, the message comes back with its id and only the fields read before
		// the error.
		final CsmsMessage msg = new CsmsMessage(id);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
			DataInputStream dis = new DataInputStream(bais);
			dis.readInt(); /*- version */
			msg.setState(dis.readInt());
			msg.setCount(dis.readInt());
			msg.setTitle(dis.readUTF());
			msg.setSubject(dis.readUTF());
			msg.setContent(dis.readUTF());
			msg.setTimestamp(dis.readLong());
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}

		return msg;
	}

	/* Read only the Timestamp field */
	private long readTimestamp(RecordStore rs, int id) {
		long ts = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
			DataInputStream dis = new DataInputStream(bais);
			dis.readInt(); /*- version */
			dis.readInt(); /*- state */
			dis.readInt(); /*- count */
			dis.readUTF(); /*- title */
			dis.readUTF(); /*- subject */
			dis.readUTF(); /*- content */
			// An unreadable record yields 0, so in timestamp order it sorts after every record
			// with a positive timestamp.
			ts = dis.readLong();
		} catch (Exception e) { }
		return ts;
	}

	public synchronized int[] listRecordIds() {
		RecordStore rs = null;
		int[] ids = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);

			final int sz = rs.getNumRecords();
			ids = new int[sz];
			long[] ts = new long[sz];
			int i = 0;
			RecordEnumeration re = rs.enumerateRecords(null, null, false); /*- no filter, no comparator, not kept updated */
			while (re.hasNextElement()) {
				ids[i] = re.nextRecordId();
				if (sortOrder == 3) { ts[i] = readTimestamp(rs, ids[i]); } /* timestamp mode: read timestamps */
				i++;
			}
			if (re != null) { re.destroy(); re = null; }

			int j = 0;
			int tmp_id = 0;
			long tmp_ts = 0;

			if (sortOrder == 3) {
				/*- sort by timestamp descending (largest=newest first) */
				for (int gap = sz / 2; gap > 0; gap /= 2) {
					for (i = gap; i < sz; i++) {
						for (j = i - gap; j >= 0 && ts[j] < ts[j + gap]; j -= gap) {
							tmp_ts = ts[j]; ts[j] = ts[j + gap]; ts[j + gap] = tmp_ts;
							tmp_id = ids[j]; ids[j] = ids[j + gap]; ids[j + gap] = tmp_id;
						}
					}
				}
			} else {
				/*- sortOrder=0: record id descending */
				/*- any other sortOrder: record id ascending */
				for (int gap = sz / 2; gap > 0; gap /= 2) {
					for (i = gap; i < sz; i++) {
						// For ids 3, 1, 2, this gives 3, 2, 1 when sortOrder is 0 and 1, 2, 3
						// otherwise.
						for (j = i - gap; sortOrder == 0 ? j >= 0 && ids[j] < ids[j + gap] : j >= 0 && ids[j] > ids[j + gap]; j -= gap) {
							tmp_id = ids[j];
							ids[j] = ids[j + gap];
							ids[j + gap] = tmp_id;
						}
					}
				}
			}
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}
		// Null when the store cannot be opened; otherwise one entry per record.
		return ids;
	}


	/* load all if ids == null  */
	public synchronized CsmsMessage[] loadMessages(int[] ids) {
		CsmsMessage[] msgs = null;
		RecordStore rs = null;
		try {
			// A null result from listRecordIds makes ids.length throw, so the whole method returns
			// null.
			if (ids == null) { ids = listRecordIds(); }

			rs = RecordStore.openRecordStore(storeName, true);

			final int max = ids.length;
			msgs = new CsmsMessage[max];
			for (int i = 0; i < max; i++) {
				// Each message takes its array position i as its id, not the record id in ids[i].
				final CsmsMessage msg = new CsmsMessage(i);
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(ids[i]));
				DataInputStream dis = new DataInputStream(bais);
				dis.readInt(); /*- version */
				msg.setState(dis.readInt());
				msg.setCount(dis.readInt());
				msg.setTitle(dis.readUTF());
				msg.setSubject(dis.readUTF());
				msg.setContent(dis.readUTF());
				msg.setTimestamp(dis.readLong());
				msgs[i] = msg;
			}
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); rs = null; }
			} catch (Exception e) { }
		}
		return msgs;
	}
}
