/*
 * Checks OnlineFsHandler.filterAndDeserialize on hand-built records for partition 0 of
 * skip_onlinefs. Records without id headers, with an unknown subject and feature group, or with a
 * blacklisted subject yield no row. The RONDB offset stored in kafka_offsets still moves past such
 * records.
 */
package com.ixlenex.onlinefs.handler;

import com.ixlenex.onlinefs.DatabaseType;
import com.ixlenex.onlinefs.TestHosts;
import com.ixlenex.onlinefs.rondb.SharedCommitHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixlenex.onlinefs.TestHosts.PROJECT_ID;
import static com.ixlenex.onlinefs.TestHosts.SALES_GROUP;
import static com.ixlenex.onlinefs.TestHosts.SALES_SUBJECT;
import static com.ixlenex.onlinefs.TestHosts.record;
import static com.ixlenex.onlinefs.TestHosts.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnlineFsHandlerTest {

  @BeforeAll
  static void start() throws Exception {
    TestHosts.start();
  }

  @Test
  void skipsRecordsWithoutHeadersOfUnknownFeatureGroupsAndOfBlacklistedSubjects() throws Exception {
    GenericRecord sale = new GenericData.Record(TestHosts.schema(SALES_SUBJECT));
    sale.put("id", 701);
    OnlineFsHandler handler = new OnlineFsHandler();

    // Three records at offsets 0 to 2. The first has no headers, and the second names subject 4999
    // and group 999, neither of them known. Only the third, with the sales ids, is expected back
    // as a row.
    List<Row> rows = handler.filterAndDeserialize(records(
        record("skip_onlinefs", 0, "700", null, null, null, sale),
        record("skip_onlinefs", 1, "701", PROJECT_ID, 4999, 999, sale),
        record("skip_onlinefs", 2, "701", PROJECT_ID, SALES_SUBJECT, SALES_GROUP, sale)), DatabaseType.RONDB);

    assertEquals(1, rows.size());
    assertEquals(2, rows.get(0).getOffset());
    assertEquals(701, rows.get(0).getGenericRecord().get("id"));
    // Subject 4999 from offset 1 is now on the shared blacklist, which lasts for the whole test
    // JVM.
    assertTrue(SharedCommitHelper.getInstance().getSubjectBlacklist().contains(4999));
    // The stored offset is one past offset 1, the last skipped record; the returned row at offset
    // 2 does not move it.
    assertEquals(2L, storedOffset());

    // Subject 4999 is now skipped even with the known sales group, and the stored offset becomes
    // 4, one past offset 3.
    assertTrue(handler.filterAndDeserialize(records(
        record("skip_onlinefs", 3, "701", PROJECT_ID, 4999, SALES_GROUP, sale)), DatabaseType.RONDB).isEmpty());
    assertEquals(4L, storedOffset());
  }

  private static long storedOffset() throws Exception {
    try (Connection connection = TestHosts.database(); Statement statement = connection.createStatement();
         ResultSet offset = statement.executeQuery("SELECT `offset` FROM kafka_offsets"
             + " WHERE consumer_group = 'RONDB' AND topic = 'skip_onlinefs' AND `partition` = 0")) {
      assertTrue(offset.next());
      return offset.getLong(1);
    }
  }
}
