/*
 * Keeps one byte record in the record store TB. loadRecord opens or creates the store and returns
 * record 1, or null when that record is absent or any step fails; saveRecord deletes and recreates
 * the store so the data lands in record 1 again.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore {

  public static final byte[] loadRecord() {

    RecordStore rs = null;
    byte[] recData = null;
    try {

      rs = RecordStore.openRecordStore("TB", true);
      try {
        // A newly created store has no record 1; the exception is swallowed, null is returned and
        // the store is still closed.
        recData = rs.getRecord(1);
      } catch (Exception e) {
      }
      rs.closeRecordStore();

    } catch (Exception e) {
      System.out.println("读取数据库错误  " + e);
    }
    return recData;
  }

  public static final void saveRecord(byte[] record) {

    RecordStore rs = null; //声明 recordstore 变量
    try {
      RecordStore.deleteRecordStore("TB");
      rs = RecordStore.openRecordStore("TB", true); //创建record
      rs.addRecord(record, 0, record.length);
      rs.closeRecordStore();
      System.out.println("saved");
    } catch (Exception e) {
      System.out.println("保存数据库错误 " + e);
      try {
        rs.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }

  public SaveStore() {
  }
}
