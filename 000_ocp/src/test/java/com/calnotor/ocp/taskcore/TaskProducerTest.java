/*
 * Publishes an OrderEvent on the Spring context and checks that the message it causes arrives at
 * the OrderHandle bean. OrderListener converts the event's SystemEventData to JSON and sends it
 * through TaskProducer to OCP_TEST_ORDER. OrderMqListener consumes that topic and passes each
 * message, with its ConsumerNode, to the bean named "orderHandle". That bean drops the pair into
 * the static received queue. The test drains the queue until it finds the message keyed by its own
 * cid, then checks topic, handle name, enterprise id, event name and the JSON payload.
 */
package com.calnotor.ocp.taskcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.sysevent.SystemEvent;
import com.calnotor.ocp.common.sysevent.SystemEventData;
import com.calnotor.ocp.common.sysevent.SystemEventListener;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.ocp.taskcore.service.TaskUtils;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.RocketMQListenerRegistrar;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * On the real broker (scripts/hosts.sh): a SystemEvent published through the context is forwarded
 * by its listener with TaskProducer and reaches the handle bean named by an annotated listener.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TaskProducerTest.Config.class)
public class TaskProducerTest {

	/**
	 * The listener annotation subscribes to this topic and the event data carries it, so
	 * OrderListener's getMsgTopic sends to the same topic; producer and consumer meet only while
	 * both use this constant.
	 */
	static final String TOPIC = "OCP_TEST_ORDER";
	/**
	 * Static because Spring creates OrderHandle and it holds no reference to the test instance.
	 * Each element is a two-slot array {ConsumerNode, Message}. The queue is unbounded, so pairs
	 * from redeliveries stay until polled.
	 */
	static final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

	/**
	 * The context holds only these beans plus the RocketMQ listener registrar auto-configuration.
	 */
	@Import({ TaskProducer.class, TaskUtils.class, OrderListener.class, OrderMqListener.class, OrderHandle.class })
	@ImportAutoConfiguration(RocketMQListenerRegistrar.class)
	public static class Config {
	}

	/**
	 * The cid uses System.nanoTime() so each run gets its own message key, which lets the test
	 * skip messages from earlier runs. exp_date is one day after the epoch (86400000 ms), and the
	 * test expects that millisecond number back in the payload.
	 */
	public static class OrderBean {
		public long ent_id = 7;
		public String cid = "C" + System.nanoTime();
		public Date exp_date = new Date(86400000L);
	}

	/**
	 * The type argument of OrderListener is this class.
	 */
	static class OrderEvent extends SystemEvent {
		OrderEvent(SystemEventData data) {
			super(data);
		}
	}

	/**
	 * Reads ent_id and cid from the JSON form of the event's SystemEventData rather than from a
	 * typed bean.
	 */
	static class OrderListener extends SystemEventListener<OrderEvent> {
		@Override
		protected void onEventDone(OrderEvent event) {
			SystemEventData data = (SystemEventData) event.getSource();
			// The getLongValue and getString calls below rely on this JSON carrying the ent_id and
			// cid keys; with the defaults, enterprise 7 and the run's cid go to the producer.
			JSONObject order = (JSONObject) JSON.toJSON(data);
			// Sends to enterprise 7 with event "SAVE", using the cid as the message key and the
			// whole JSON as the body; the test matches on that key.
			TaskProducer.produce(order.getLongValue("ent_id"), data.getMsgTopic(), "SAVE", order.getString("cid"), order);
		}
	}

	/**
	 * Consumer group OCP_TEST_ORDER_GROUP with at most 4 consume threads on the test topic.
	 */
	@RocketMQMessageListener(topic = TOPIC, consumerGroup = "OCP_TEST_ORDER_GROUP", consumeThreadMax = 4)
	static class OrderMqListener extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt> {
		OrderMqListener() {
			setConsumerobj("orderHandle");
		}
	}

	@Component("orderHandle")
	static class OrderHandle implements IConsumerHandle {
		@Override
		public int consume(ConsumerNode node, Message msg) {
			received.add(new Object[] { node, msg });
			return 0;
		}
	}

	@Autowired
	ApplicationContext context;

	@Test
	public void eventIsProducedAndReachesTheHandleBean() throws Exception {
		OrderBean order = new OrderBean();
		context.publishEvent(new OrderEvent(new SystemEventData(TOPIC, order)));
		Object[] got;
		// Each poll waits at most 90 seconds; a null result fails the assertion at once instead of
		// looping forever.
		do { // a broker may redeliver older runs' messages
			got = received.poll(90, TimeUnit.SECONDS);
			assertNotNull("no message reached the handle bean", got);
		} while (!order.cid.equals(((Message) got[1]).getKey()));
		ConsumerNode node = (ConsumerNode) got[0];
		Message msg = (Message) got[1];
		assertEquals(TOPIC, node.getTopic());
		assertEquals("orderHandle", node.getConsumerobj());
		assertEquals(7, msg.getEnt_id());
		assertEquals("SAVE", msg.getEvent());
		// The body is JSON text. fastjson writes java.util.Date as epoch milliseconds by default,
		// so exp_date comes back as 86400000.
		JSONObject data = JSON.parseObject(msg.getData());
		assertEquals(order.cid, data.getString("cid"));
		assertEquals(86400000L, data.getLongValue("exp_date"));
	}
}
