package com.calnotor.stubs.xxljob;

import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.enums.ExecutorBlockStrategyEnum;
import com.xxl.job.core.glue.GlueTypeEnum;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

/**
 * STAND-IN for the xxl-job admin, the scheduler server that is not rebuilt: it does what the admin
 * does to fire a job, no more. run() sends ExecutorBiz.run with a TriggerParam (bean-mode handler,
 * serial execution) to an executor over xxl-job's own RPC (Hessian over HTTP), and waitIdle() asks
 * the executor (ExecutorBiz.idleBeat) until that job's thread has nothing running or queued.
 * Command line: java -cp ... com.calnotor.stubs.xxljob.XxlJobAdmin host:port handler [param [accessToken]]
 */
public class XxlJobAdmin {
	private static long logId = System.currentTimeMillis();

	/** The executor at address (host:port) as the admin reaches it. */
	public static ExecutorBiz executor(String address, String accessToken) throws Exception {
		XxlRpcReferenceBean ref = new XxlRpcReferenceBean();
		ref.setClient(NettyHttpClient.class);
		ref.setSerializer(HessianSerializer.class);
		ref.setCallType(CallType.SYNC);
		ref.setLoadBalance(LoadBalance.ROUND);
		ref.setIface(ExecutorBiz.class);
		ref.setTimeout(10000);
		ref.setAddress(address);
		ref.setAccessToken(accessToken);
		return (ExecutorBiz) ref.getObject();
	}

	/** Triggers handler with param as job jobId; the answer says whether the executor took it. */
	public static ReturnT<String> run(String address, String accessToken, int jobId, String handler, String param)
			throws Exception {
		TriggerParam t = new TriggerParam();
		t.setJobId(jobId);
		t.setExecutorHandler(handler);
		t.setExecutorParams(param);
		// Fixed here; the xxl-job admin takes block strategy and glue type from the job's
		// settings.
		t.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.SERIAL_EXECUTION.name());
		t.setGlueType(GlueTypeEnum.BEAN.name());
		// Counts up from start time; the admin uses its saved log row's id instead.
		t.setLogId(++logId);
		t.setLogDateTime(System.currentTimeMillis());
		return executor(address, accessToken).run(t);
	}

	/** Waits (at most timeoutMillis) until job jobId runs nothing on the executor; false on timeout. */
	public static boolean waitIdle(String address, String accessToken, int jobId, long timeoutMillis) throws Exception {
		ExecutorBiz biz = executor(address, accessToken);
		for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (biz.idleBeat(jobId).getCode() == ReturnT.SUCCESS_CODE) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: XxlJobAdmin host:port handler [param [accessToken]]");
			System.exit(2);
		}
		String token = args.length > 3 ? args[3] : null;
		ReturnT<String> r = run(args[0], token, 1, args[1], args.length > 2 ? args[2] : "");
		System.out.println("trigger " + args[1] + ": " + r.getCode() + " " + r.getMsg());
		if (r.getCode() == ReturnT.SUCCESS_CODE) {
			System.out.println(waitIdle(args[0], token, 1, 60000) ? "done" : "still running after 60 s");
		}
		System.exit(r.getCode() == ReturnT.SUCCESS_CODE ? 0 : 1);
	}
}
