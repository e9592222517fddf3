/*
 * Unit tests that need no cluster. A missing config file must make main throw an IOException whose
 * message is "<name> not found.", and createTest must describe topic "test" with two partitions,
 * replication 1, delete cleanup and unlimited retention.bytes.
 */
package com.quatalix.edp.cluster.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatalix.edp.cluster.verification.entity.TopicConfig;
import java.io.IOException;
import org.junit.Test;

public class ClusterVerificationTest {

  @Test
  public void missingConfigStopsWithNotFound() throws Exception {
    try {
      ClusterVerification.main(new String[] {"missing.properties"});
      // fail throws an AssertionError, which the IOException handler does not catch, so a normal
      // return from main fails the test.
      fail("expected the missing config to stop the program");
    } catch (IOException e) {
      assertEquals("missing.properties not found.", e.getMessage());
    }
  }

  @Test
  public void createTestDescribesTopicTest() {
    TopicConfig test = new ClusterVerification().createTest();
    assertEquals("test", test.getName());
    assertEquals(2, test.getNumPartitions());
    assertEquals(1, test.getReplicationFactor());
    assertEquals("delete", test.getConfigs().getProperty("cleanup.policy"));
    assertEquals("86400000", test.getConfigs().getProperty("delete.retention.ms"));
    assertEquals("-1", test.getConfigs().getProperty("retention.bytes"));
  }
}
