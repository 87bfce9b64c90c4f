/*
 * Signs in to the task service and checks what TaskViewCollector.startThread returns for two
 * argument pairs: an array holding the TaskView array first and the total task count second.
 */
package com.selnoto.mobi.util;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.selnoto.tempo.security.ws.TokenClient;
import org.selnoto.tempo.workflow.tms.ITaskManagementService;
import org.selnoto.tempo.workflow.tms.client.TMSFactory;

public class TaskViewCollectorTest {

    /**
     * A sorted set of type and id makes the check independent of the order the views come back in.
     */
    private static Set<String> views(Object[] result) {
        Set<String> views = new TreeSet<String>();
        for (TaskView view : (TaskView[]) result[0]) {
            views.add(view.getType() + " " + view.getId());
        }
        return views;
    }

    @Test
    public void startThreadGivesOnePageOfEachKindAndTheTotal() throws Exception {
        ITaskManagementService tms = new TMSFactory().configureRemote().getService(null,
                new TokenClient(null).authenticateUser("alice", "wonderland"));
        Object[] second = TaskViewCollector.startThread(tms, "1", "2");
        assertEquals("[pa leave-101, pa leave-102]", views(second).toString());
        // Written 8L because assertEquals compares boxed objects here; the count must come back as
        // a Long.
        assertEquals(8L, second[1]);
        assertEquals("[notification note-202, pa leave-104, pipa leave-start-team]",
                views(TaskViewCollector.startThread(tms, "first", "1")).toString());
    }
}
