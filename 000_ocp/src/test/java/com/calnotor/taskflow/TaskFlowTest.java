/*
 * Runs task flows through the real broker with the storage bean replaced by a Mockito mock. A root
 * task given to the worker for (GROUP, type) is executed by the Step bean of that type. Create's
 * follow-on task then comes back as a SEND task. Every executed task goes into the static ran
 * queue. The mock records inserts and updates on the task table, and the helpers read these with
 * captors. Flows are told apart by billno prefix and ph_key, both unique per run, because the
 * broker may redeliver tasks from earlier runs.
 */
package com.calnotor.taskflow;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.ocp.taskcore.service.TaskUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.calnotor.taskflow.service.DefaultTaskListener;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.RocketMQListenerRegistrar;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * On the real broker (scripts/hosts.sh): a two-step flow goes through TASK_MESSAGE, the second step
 * gets the first step's outside number, and every task's outcome is stored; a failing step is
 * stored as E and hands nothing on.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TaskFlowTest.Config.class)
public class TaskFlowTest {

	/**
	 * Every Step reports this group, and the test looks workers up with it.
	 */
	static final String GROUP = "OCP_TEST_FLOW";
	/**
	 * Static so the Spring-created steps and the test share it; tasks appear in the order their
	 * steps ran.
	 */
	static final BlockingQueue<Task> ran = new LinkedBlockingQueue<>();

	@Import({ TaskProducer.class, TaskUtils.class, TaskComponentFactory.class, TaskListener.class, Create.class,
			Send.class, Fail.class })
	@ImportAutoConfiguration(RocketMQListenerRegistrar.class)
	public static class Config {
	}

	/**
	 * Consumes the task topic so that sent tasks come back to the workers in this context.
	 */
	@RocketMQMessageListener(topic = TaskComponentFactory.TOPIC, consumerGroup = "OCP_TEST_FLOW_GROUP")
	static class TaskListener extends DefaultTaskListener implements RocketMQListener<MessageExt> {
	}

	/**
	 * Defaults for a step: no next type, plain success, no sub-tasks, no task data, nothing on
	 * completion.
	 */
	abstract static class Step implements TaskExecuter {
		public String getTaskGroup() {
			return GROUP;
		}

		public String getNextTaskType() {
			return null;
		}

		/**
		 * Records the task before reporting success, so the test can check which steps ran and in
		 * what order.
		 */
		public ExecReturn execStep(Task task) {
			ran.add(task);
			return ExecReturn.newSimpleSuccRtn();
		}

		public List<Task> createSubTask(Task task) {
			return Collections.emptyList();
		}

		public Object getTaskDataByTaskInfo(Task task) {
			return null;
		}

		public void onComplete(Task task) {
		}
	}

	static class Create extends Step {
		public String getTaskType() {
			return "CREATE";
		}

		public String getNextTaskType() {
			return "SEND";
		}

		/**
		 * For billno FLOW-123 this sets others_billno to W-FLOW-123, names that field as the one
		 * to update, and sets the result {"id":"W-FLOW-123"}, which the test finds stored as JSON
		 * text.
		 */
		public ExecReturn execStep(Task task) {
			super.execStep(task);
			task.setOthers_billno("W-" + task.getBillno());
			ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
			rtn.setResult(Collections.singletonMap("id", task.getOthers_billno()));
			return rtn;
		}

		public List<Task> createSubTask(Task task) {
			List<Task> subs = new ArrayList<>();
			// The sub-task is billno + "-1" with the parent's data. The test's assertions show it
			// arrives as SEND step 2 carrying the parent's billno, others_billno and src_billno.
			subs.add(newSubTask(task, task.getBillno() + "-1", task.getData()));
			return subs;
		}
	}

	static class Send extends Step {
		public String getTaskType() {
			return "SEND";
		}
	}

	static class Fail extends Step {
		public String getTaskType() {
			return "FAIL";
		}

		/**
		 * Records the task, then throws. The test expects status E with this message stored as
		 * errmsg.
		 */
		public ExecReturn execStep(Task task) {
			super.execStep(task);
			throw new IllegalStateException("platform refused");
		}

		/**
		 * Throws so that any attempt to continue a failed flow would show up.
		 */
		public List<Task> createSubTask(Task task) {
			throw new AssertionError("no follow-on task after a failed step");
		}
	}

	/**
	 * Replaces the storage bean registered under TaskComponentFactory.STORAGE. Calls return
	 * defaults, and the helpers below read the recorded calls.
	 */
	@MockBean(name = TaskComponentFactory.STORAGE)
	FStorageOperations storage;

	private Task root(String billno, String type) {
		Task task = new Task();
		// nanoTime gives each root its own key, which stored() uses to find its outcome.
		task.setPh_key(System.nanoTime());
		task.setEnt_id(3);
		task.setBillno(billno);
		task.setSrc_billno("P100");
		task.setTask_group(GROUP);
		task.setTask_type(type);
		// Step 1 of 2, with src_billno P100 and data {"goods":"G1"}, which the test expects to be
		// carried to the second step.
		task.setStep(1);
		task.setTot_step(2);
		JSONObject data = new JSONObject();
		data.put("goods", "G1");
		task.setData(data);
		return task;
	}

	@Test
	public void twoStepFlowRunsBothStepsInOrderAndStoresThem() throws Exception {
		Task root = root("FLOW-" + System.currentTimeMillis(), "CREATE");
		TaskComponentFactory.getTaskWorkerFactory().getWorker(GROUP, "CREATE").receiveTask(root);
		Task first = next(root);
		Task second = next(root);
		assertEquals("CREATE", first.getTask_type());
		assertEquals("SEND", second.getTask_type());
		assertEquals(root.getBillno() + "-1", second.getBillno());
		assertEquals(root.getBillno(), second.getParent_billno());
		assertEquals("W-" + root.getBillno(), second.getOthers_billno());
		assertEquals("P100", second.getSrc_billno());
		assertEquals(2, second.getStep());
		assertEquals("G1", second.getData().getString("goods"));

		// One insert for the root and one for its sub-task; the root row has status N and its data
		// stored as JSON text.
		List<JSONObject> rows = rows(root);
		assertEquals(2, rows.size());
		assertEquals(root.getPh_key(), rows.get(0).get("ph_key"));
		assertEquals("N", rows.get(0).get("status"));
		assertEquals("{\"goods\":\"G1\"}", rows.get(0).get("data"));
		DBObject done = stored(root);
		assertEquals("Y", done.get("status"));
		assertEquals("W-" + root.getBillno(), done.get("others_billno"));
		assertEquals("{\"id\":\"W-" + root.getBillno() + "\"}", done.get("result"));
	}

	@Test
	public void failedStepIsStoredAndHandsNothingOn() throws Exception {
		Task root = root("FAIL-" + System.currentTimeMillis(), "FAIL");
		TaskComponentFactory.getTaskWorkerFactory().getWorker(GROUP, "FAIL").receiveTask(root);
		// Only the FAIL step runs, and no second task follows.
		assertEquals(root.getBillno(), next(root).getBillno());
		DBObject done = stored(root);
		assertEquals("E", done.get("status"));
		assertEquals("platform refused", done.get("errmsg"));
		// Only the root was inserted, so no follow-on task was stored.
		assertEquals(1, rows(root).size());
	}

	/** The next step run for a task of root's flow (a broker may redeliver older runs' tasks). */
	private Task next(Task root) throws InterruptedException {
		// Waits up to 90 seconds per poll and skips tasks of other flows; a null poll ends the
		// loop.
		for (Task t; (t = ran.poll(90, TimeUnit.SECONDS)) != null;) {
			if (t.getBillno().startsWith(root.getBillno())) {
				return t;
			}
		}
		throw new AssertionError("no step ran for " + root.getBillno());
	}

	/** The rows stored for the tasks of root's flow. */
	private List<JSONObject> rows(Task root) {
		ArgumentCaptor<Object> rows = ArgumentCaptor.forClass(Object.class);
		// atLeast(0) never fails; it only gathers every insert on the task table.
		verify(storage, atLeast(0)).insert(rows.capture(), eq(TaskComponentFactory.TABLE));
		List<JSONObject> own = new ArrayList<>();
		for (Object row : rows.getAllValues()) {
			// The prefix matches both the root billno and its "-1" sub-task.
			if (((JSONObject) row).getString("billno").startsWith(root.getBillno())) {
				own.add((JSONObject) row);
			}
		}
		return own;
	}

	/** The $set of the outcome stored for task (waits 10 s at most). */
	private DBObject stored(Task task) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart, because the outcome is stored on a consumer
		// thread.
		for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
			ArgumentCaptor<Query> query = ArgumentCaptor.forClass(Query.class);
			ArgumentCaptor<Update> upd = ArgumentCaptor.forClass(Update.class);
			// Captures every update call; index i of both captors belongs to the same call.
			verify(storage, atLeast(0)).update(query.capture(), upd.capture(), eq(TaskComponentFactory.TABLE));
			for (int i = 0; i < query.getAllValues().size(); i++) {
				// Boxed as Long so equals matches the ph_key value the query object holds.
				if (Long.valueOf(task.getPh_key()).equals(query.getAllValues().get(i).getQueryObject().get("ph_key"))) {
					return (DBObject) upd.getAllValues().get(i).getUpdateObject().get("$set");
				}
			}
		}
		throw new AssertionError("no outcome stored for " + task.getBillno());
	}
}
