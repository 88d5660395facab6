/*
 * Saves and restores a sequence of values in record 1 of a named RMS record store. open loads that
 * record into input, and readString, readInt and readBoolean then take the values in the order
 * they were written. Writes go to output, and commit stores buffer's bytes as record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStash {
  DataInputStream input;
  DataOutputStream output;
  ByteArrayOutputStream buffer;
  private String storeName;

  public RecordStash(final String recordName) {
    storeName = recordName;
  }

  public final boolean delete() {
    // A null list means the device has no record stores, so there is nothing to delete.
    if (RecordStore.listRecordStores() == null) return true;
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (RecordStoreException e) {
      return false;
    }
    return true;
  }

  public final boolean open() {
    if (RecordStore.listRecordStores() == null) return false;
    try {
      // With the create flag false, a missing store throws and open returns false; the store is
      // closed in finally even when reading the record fails.
      RecordStore rs = RecordStore.openRecordStore(storeName, false);
      try {
        input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      return false;
    }
    return true;
  }

  public final boolean commit() {
    if ((output != null) && (buffer != null)) {
      byte[] b = buffer.toByteArray();
      try {
        output.close();
        buffer.close();
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try {
          // In an empty store, addRecord creates the first record, which gets ID 1; otherwise
          // record 1 is overwritten.
          if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
          } else {
            rs.setRecord(1, b, 0, b.length);
          }
        } finally {
          rs.closeRecordStore();
        }
      } catch (IOException e) {
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }
    }
    // Both fields are cleared whatever happened, so a later commit writes nothing until they are
    // set again. Errors are swallowed, and the result is always false.
    output = null;
    buffer = null;
    return false;
  }

  public final String readString() {
    if (input != null) {
      try {
        return input.readUTF();
      } catch (IOException e) {
      }
    }
    // Failed or unopened reads return defaults: "" here, -1 for readInt and false for readBoolean,
    // so a stored -1 can't be told apart from a missing value.
    return "";
  }

  public final int readInt() {
    if (input != null) {
      try {
        return input.readInt();
      } catch (IOException e) {
      }
    }
    return -1;
  }

  public final boolean readBoolean() {
    if (input != null) {
      try {
        return input.readBoolean();
      } catch (IOException e) {
      }
    }
    return false;
  }

  public final void writeString(final String v) {
    try {
      output.writeUTF(v);
    } catch (IOException e) {
    }
  }

  public final void writeInt(final int v) {
    try {
      output.writeInt(v);
    } catch (IOException e) {
    }
  }

  public final void writeBoolean(final boolean v) {
    try {
      output.writeBoolean(v);
    } catch (IOException e) {
    }
  }
}
