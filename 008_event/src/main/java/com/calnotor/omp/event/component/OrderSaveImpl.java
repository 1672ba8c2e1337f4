/*
 * Records sales orders into the order database and publishes them as save-order events, and also
 * offers lookup, update, delete, upload and status-report services around them. The save,
 * gain-update, cancel and delete paths fetch storage through getOrderStorage. That call may first
 * re-point a SQLite day database at the day held in dbdate. Persistence itself goes to the
 * OrderAdapterService bean named by configuration, and the storage template is destroyed in a
 * finally block. Saving stamps the header and every child row with enterprise, bill number,
 * market, sale date, fresh sequence numbers and one timestamp from getUtcTime before the adapter
 * stores them. Message payloads come from buildMsgforMq and are published through the Spring
 * context, while sendAllOrder later uploads unsent sale orders, and cancel orders when enabled, to
 * the configured orderService.
 */
package com.calnotor.omp.event.component;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceVersion;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.WebPathUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.component.ext.ExtOrderService;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.NoSendMarketBean;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.entity.order.QNHDataBean;
import com.calnotor.omp.event.event.SaveOrderEvent;
import com.calnotor.omp.event.event.SaveOrderEventData;
import com.calnotor.omp.event.intf.OrderAdapterService;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.time.DateUtils;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Instance fields are shared state across calls. dbdate steers every later getOrderStorage, and
 * sendSystemVersion may clear sendVersion, so both outlast the call that set them.
 */
public class OrderSaveImpl extends BasicComponent implements OrderSaveService {

	/**
	 * Key of the SAVEORDER service. sendOrder compares orderService with it to choose the built-in
	 * upload, deleteOrder sends its DELETE sync to it, and path-style sendVersion reports go to
	 * it.
	 */
	final String parentsvr = RestserviceEvent.OMPEVENT.SAVEORDER.getKey();

	/**
	 * Upload target name. Empty turns off sendOrder and sendAllOrder; equal to parentsvr it
	 * selects sendOrderToOmp; any other value is looked up as an ExtOrderService bean and is also
	 * the REST service name used for cancel orders.
	 */
	protected String orderService = null;
	/**
	 * Either a service name or, when it starts with a slash or backslash, a properties-file path
	 * whose last segment is the key holding the market. sendSystemVersion sets it to null once the
	 * service has no URI, which disables later reports.
	 */
	protected String sendVersion = null;
	/**
	 * Market placed in the valid-rule statistics query of sendSystemVersion; the market read from
	 * the sendVersion file is a separate value.
	 */
	protected String market = null;
	/**
	 * yyyyMMdd day of the SQLite order database. switchDateOrderDB sets it; doChangeDateOrderDB
	 * fills it with today's date when it is empty, and after that it stays on that day until
	 * switched again.
	 */
	protected String dbdate = null;

	/**
	 * May be null: saveOrder checks it before each config-driven update, while updateGainAllot
	 * reads its specgain_ptype map to decide on write-back to original bills.
	 */
	CalcConfig calcConfig;

	public CalcConfig getCalcConfig() {
		return calcConfig;
	}

	/**
	 * 配置计算参数
	 * 
	 * @param calcConfig
	 */

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getOrderService() {
		return orderService;
	}

	public void setOrderService(String orderService) {
		this.orderService = orderService;
	}

	public String getSendVersion() {
		return sendVersion;
	}

	public void setSendVersion(String sendVersion) {
		this.sendVersion = sendVersion;
	}

	/**
	 * 获取 OrderSaveImpl
	 * 
	 * @return
	 */
	public static OrderSaveService getInstance() {
		// Looked up by bean name, so the result is whatever the context registers under OrderSave,
		// typed as OrderSaveService.
		return SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
	}

	@Override
	public FMybatisTemplate getOrderStorage() {

		// Uses the order-specific template and data source when a bean named
		// StorageOperationByOrder exists, otherwise StorageOperation with sqlDS. The day switch
		// runs on every call, so a changed dbdate takes effect on the next storage fetch.
		String ordStorage = "StorageOperationByOrder";
		String ds = "sqlDSByOrder";
		if (!SpringBeanFactory.containsBean(ordStorage)) {
			ds = "sqlDS";
			ordStorage = "StorageOperation";
		}

		// 切换订单db
		doChangeDateOrderDB(ds);

		return SpringBeanFactory.getBean(ordStorage, FMybatisTemplate.class);
	}

	/**
	 * 切换订单数据库
	 */
	@Override
	public void switchDateOrderDB(String yyyymmdd) {
		// Only records the day; no connection changes until the next getOrderStorage call runs
		// doChangeDateOrderDB. It is compared with, and spliced in place of, the eight-digit
		// folder of the SQLite URL, so it must be eight characters in the same form.
		this.dbdate = yyyymmdd;
	}

	/**
	 * Re-points a SQLite order data source at the folder for dbdate by cloning the Druid pool with
	 * a rewritten URL and registering the clone as a singleton under the same bean name. Nothing
	 * changes unless the source is SQLite, the URL contains omporder.db3 or omporder.db, its
	 * parent folder is eight digits, and those digits differ from dbdate.
	 */
	public void doChangeDateOrderDB(String ds) {

		DruidDataSource master = null;

		// Falls back to the bean datasourceOrder when ds is absent; ds is renamed so the
		// replacement is later registered under the name that was actually found.
		if (SpringBeanFactory.getContext().containsBean(ds)) {
			master = (DruidDataSource) SpringBeanFactory.getContext().getBean(ds);
		} else if (SpringBeanFactory.getContext().containsBean("datasourceOrder")) {
			ds = "datasourceOrder";
			master = (DruidDataSource) SpringBeanFactory.getContext().getBean(ds);
		}

		// A null master, meaning neither bean is present, or any non-SQLite database leaves the
		// connection untouched.
		if (master == null || !"SQLITE".equalsIgnoreCase(master.getDbType())) {
			return;
		}

		// 解析url获取分库配置
		String url = master.getUrl().trim();
		// omporder.db3 is tried first because omporder.db is a prefix of it. Testing the shorter
		// name first would match a .db3 URL and strip one character too few, leaving a trailing 3.
		String dbname = "omporder.db3";

		int pos = url.indexOf(dbname);
		if (pos < 0) {
			dbname = "omporder.db";
			pos = url.indexOf(dbname);
			if (pos < 0) {
				return;
			}
		}

		// The file name is removed by length from the end, so the URL must end with it. Example
		// with a URL ending a/12345678/omporder.db3: removing the name leaves a/12345678/, cutting
		// at the last slash leaves a/12345678, the last eight characters are digits so lastdt is
		// 12345678 and url becomes a/. With dbdate 87654321 the new URL ends
		// a/87654321/omporder.db3.
		url = url.substring(0, url.length() - dbname.length());
		pos = url.lastIndexOf("/");
		if (pos > 0) {
			url = url.substring(0, pos);
		}

		String lastdt = null;
		// Only an all-digit final segment of eight characters counts as a day folder; anything
		// else leaves lastdt null and the method returns.
		if (url.substring(url.length() - 8).matches("\\d+")) {
			lastdt = url.substring(url.length() - 8);

			pos = url.lastIndexOf("/");
			if (pos > 0) {
				// Keeps the trailing slash so dbdate can be appended directly; without any slash
				// only the eight digits are cut off.
				url = url.substring(0, pos + 1);
			} else {
				url = url.substring(0, url.length() - 8);
			}

			// An unset dbdate defaults to today in yyyyMMdd and is stored in the field, not just
			// used locally.
			if (StringUtils.isEmpty(dbdate)) {
				dbdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			}
			// Already on the requested day: clearing lastdt makes the next check return without
			// cloning.
			if (dbdate.equalsIgnoreCase(lastdt)) {
				lastdt = null;
			}
		}

		if (StringUtils.isEmpty(lastdt)) {
			return;
		}

		ServiceLogs.debuglog("switch-current-db", lastdt + "-ID: " + System.identityHashCode(master), 0L);
		// The clone keeps the master's pool settings; only its URL is changed before it replaces
		// the master bean.
		DruidDataSource newds = master.cloneDruidDataSource();
		url = url + dbdate + "/" + dbname;

		newds.setUrl(url);

		ServiceLogs.debuglog("switch-new-db", newds.getUrl(), 0L);
		ServiceLogs.debuglog("switch-new-db", dbdate + "-ID: " + System.identityHashCode(newds), 0L);

		// A clone that reports itself closed is restarted. A restart failure is only printed, and
		// the clone is still registered.
		if (newds.isClosed()) {
			try {
				newds.restart();
				ServiceLogs.debuglog("switch-restart-db", newds.getUrl(), 0L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Replacing the bean means later lookups of ds receive the clone. The existing definition
		// or singleton is cleared first so the name is free for registerSingleton.
		ConfigurableApplicationContext configurableContext = (ConfigurableApplicationContext) SpringBeanFactory.getContext();
		DefaultListableBeanFactory dlbf = (DefaultListableBeanFactory) configurableContext.getBeanFactory();
		if (dlbf.containsBeanDefinition(ds)) {
			dlbf.removeBeanDefinition(ds);
			ServiceLogs.debuglog("switch-remove-db", ds, 0L);
		} else if (dlbf.containsSingleton(ds)) {
			dlbf.destroySingleton(ds);
			ServiceLogs.debuglog("switch-destroy-db", ds, 0L);
		}
		dlbf.registerSingleton(ds, newds);
		ServiceLogs.debuglog("switch-db-success", newds.getUrl(), 0L);
	}

	/***
	 * 获取utc时间戳
	 * 
	 * @param storage 数据库
	 * @return 时间戳
	 */
	public long getUtcTime(FMybatisTemplate storage) {

		// SQLite takes seconds from the JVM clock by dividing milliseconds by 1000, so 5,123 ms
		// gives 5. Other databases ask the server through a dialect-specific mapped query and
		// parse its utctime column.
		if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
			return new Date().getTime() / 1000;
		} else if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP_SQLServer");
			return Long.parseLong(map.get("utctime").toString());
		} else {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			return Long.parseLong(map.get("utctime").toString());
		}
	}

	/**
	 * 获取订单适配服务实现
	 * 
	 * @return
	 */
	public static OrderAdapterService getAdapterInstance() {
		// The adapter bean name comes from the property calnotor.ompevent.OrderAdapt, defaulting
		// to OrderAdapt, and is resolved on every call, so all order persistence here goes through
		// whichever adapter that names.
		String OrderService = EnviromentUtil.getProperty("calnotor.ompevent.OrderAdapt", "OrderAdapt");
		return SpringBeanFactory.getBean(OrderService, OrderAdapterService.class);
	}

	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void saveOrderExt(OrderMainBean order, boolean chkexist, boolean sendmq, saveOrderCallback bc) throws Exception {
		// Transactional entry that exposes the message flag and a callback; the protected
		// saveOrder it calls carries no transaction annotation of its own.
		saveOrder(order, chkexist, sendmq, bc);
	}

	/**
	 * 记账订单
	 * 
	 * @param order 订单主体
	 * @param chkexist 是否检查订单存在
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void saveOrder(OrderMainBean order, boolean chkexist) throws Exception {
		// This form always publishes the message and runs no callback.
		saveOrder(order, chkexist, true, null);
	}

	/**
	 * 记账订单
	 * 
	 * @param order 订单主体
	 * @param chkexist 是否检查订单存在
	 */
	protected void saveOrder(OrderMainBean order, boolean chkexist, boolean sendmq, saveOrderCallback bc) throws Exception {

		// Fetching storage first applies any pending day switch before the adapter's lookup; the
		// finally block destroys it on every exit, including the duplicate error.
		FMybatisTemplate storage = getOrderStorage();

		OrderAdapterService orderadapter = getAdapterInstance();

		try {

			OrderMainBean centerorder = orderadapter.SearchOrder(order.getEnt_id(), order.getBillno(), order.getMarket());
			// A found order is only an error when chkexist is true; with false the save goes ahead
			// and the adapter receives chkexist false as well.
			if (centerorder != null && chkexist) {
				throw new ServiceException("50000", "[{0}]订单已存在,不能重复记账!", new Object[] { order.getBillno() });
			}

			// 获取数据库utc时间戳
			long utctime = getUtcTime(storage);

			// 本地版以离线单记录
			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
				// An explicit status N becomes E here, before the later null default. sendOrder
				// later turns E back into N and drops receive_address when uploading.
				if ("N".equalsIgnoreCase(order.getInvoice_status())) {
					order.setInvoice_status("E");
				}
				order.setOriginal_billno("OFFLINE");
			}

			if (order.getConsumers_data() != null && order.getConsumers_data().size() > 0) {
				// When consumer data is present it is stored as JSON text in receive_city; a null
				// or empty list leaves receive_city as given.
				order.setReceive_city(JSON.toJSONString(order.getConsumers_data()));
			}

			// 订单主信息初始化
			order.initInsertMember(utctime);
			// Codpay R with status Y is changed to S before the null default. For example, codpay
			// R with status Y gives S, and the coupon-activation block below then runs because S
			// is not Y.
			if ("R".equalsIgnoreCase(order.getCodpay()) && "Y".equalsIgnoreCase(order.getInvoice_status())) {
				order.setInvoice_status("S");
			}
			// A missing status becomes N, and getMsgforMq returns no message for N, so such an
			// order is saved without a publish.
			order.setInvoice_status(DataUtils.nvl(order.getInvoice_status(), "N"));
			order.setSend_status("N");// 初始设置不传送
			// keyno is a fresh unique id on every save, replacing any incoming value.
			order.setKeyno(String.valueOf(UniqueID.getUniqueID()));

			List<OrderSellDetailBean> list_detail = new ArrayList<OrderSellDetailBean>();
			List<OrderSellPopBean> list_pop = new ArrayList<OrderSellPopBean>();
			List<OrderCopUsesAllotBean> list_use = new ArrayList<OrderCopUsesAllotBean>();
			List<OrderCopGainAllotBean> list_gain = new ArrayList<OrderCopGainAllotBean>();
			List<OrderSellPayBean> list_pay = new ArrayList<OrderSellPayBean>();
			List<OrderAdditionalBean> list_add = new ArrayList<OrderAdditionalBean>();
			List<OrderCopGainsBean> list_gains = new ArrayList<OrderCopGainsBean>();

			// 订单明细初始化
			for (OrderSellDetailBean sell : order.getSell_details()) {

				// Each line and each child row gets a new seqno from UniqueID and inherits ent_id,
				// billno, market and sale_date from the header, so incoming values of these fields
				// are overwritten. Promotion and coupon rows also take their line's rowno.
				sell.setEnt_id(order.getEnt_id());
				sell.setSeqno(UniqueID.getUniqueID());
				sell.setBillno(order.getBillno());
				sell.initInsertMember(utctime);
				sell.setSale_market(order.getMarket());
				sell.setSale_date(order.getSale_date());
				list_detail.add(sell);

				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null) {
					for (OrderSellPopBean pop : pops) {
						// 如果是FC规则判断FC是否被禁用了， 而且不为提示的情况下 则不显示
						if ((!PromotionImpl.isUseRule(pop.getPop_policy_group()) && !"X".equalsIgnoreCase(pop.getPop_flag()) && !"NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))
								|| (PromotionImpl.isUseRule(pop.getPop_policy_group()) && "0".equals(pop.getPop_mode()))) {

							// Reached when PromotionImpl.isUseRule is false for the policy group
							// and the pop is neither flag X nor billtype NOT_EXECUTED, or when
							// isUseRule is true and pop_mode is 0. Other pops stay in the line's
							// list unstamped.
							pop.setEnt_id(order.getEnt_id());
							pop.setSeqno(UniqueID.getUniqueID());
							pop.setBillno(order.getBillno());
							pop.setRowno(sell.getRowno());
							pop.initInsertMember(utctime);
							pop.setSale_market(order.getMarket());
							pop.setSale_date(order.getSale_date());
							list_pop.add(pop);
						}
					}
				}

				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
				if (uses != null) {
					for (OrderCopUsesAllotBean allot : uses) {
						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());
						list_use.add(allot);
					}
				}

				List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
				if (gains != null) {
					for (OrderCopGainAllotBean allot : gains) {
						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());
						list_gain.add(allot);
					}
				}
			}

			// 支付明细
			if (order.getSell_payments() != null) {
				for (OrderSellPayBean pay : order.getSell_payments()) {
					// Payments, additional rows and order-level coupon gains are optional, and a
					// null list is skipped. They get no rowno because they hang off the header,
					// not a line.
					pay.setEnt_id(order.getEnt_id());
					pay.setSeqno(UniqueID.getUniqueID());
					pay.setBillno(order.getBillno());
					pay.initInsertMember(utctime);
					pay.setSale_market(order.getMarket());
					pay.setSale_date(order.getSale_date());
					list_pay.add(pay);
				}
			}

			// 附加信息
			if (order.getSell_additional() != null) {
				for (OrderAdditionalBean add : order.getSell_additional()) {
					add.setEnt_id(order.getEnt_id());
					add.setSeqno(UniqueID.getUniqueID());
					add.setBillno(order.getBillno());
					add.initInsertMember(utctime);
					add.setSale_market(order.getMarket());
					add.setSale_date(order.getSale_date());
					list_add.add(add);
				}
			}

			// 优惠券信息
			if (order.getCoupon_gains() != null) {
				for (OrderCopGainsBean gains : order.getCoupon_gains()) {
					gains.setEnt_id(order.getEnt_id());
					gains.setSeqno(UniqueID.getUniqueID());
					gains.setBillno(order.getBillno());
					gains.initInsertMember(utctime);
					gains.setSale_market(order.getMarket());
					gains.setSale_date(order.getSale_date());
					list_gains.add(gains);
				}
			}

			// 保存
			orderadapter.saveorder(order, chkexist);

			// 根据计算配置更新券激活状态
			// 计算配置=Y时更新
			// 计算配置=S时仅已付款的订单更新
			if (calcConfig != null && !"Y".equalsIgnoreCase(order.getInvoice_status())) {

				// need is set when gainneedactive is Y, or when it is S and codpay is Y. For
				// example, S with codpay N leaves coupons untouched. The whole block is skipped
				// for an order whose final status is Y.
				boolean need = false;

				if ("Y".equalsIgnoreCase(calcConfig.getGainneedactive())) {
					need = true;
				}
				if ("S".equalsIgnoreCase(calcConfig.getGainneedactive()) && "Y".equalsIgnoreCase(order.getCodpay())) {
					need = true;
				}

				if (need) {
					Map<String, Object> flds = new HashMap<String, Object>();
					// Only an order already marked S keeps that active_status; any other value,
					// including null, is written as N.
					flds.put("active_status", "S".equals(order.getActive_status()) ? order.getActive_status() : "N");

					orderadapter.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
				}
			}

			// 保存交易流水号
			if (calcConfig != null && calcConfig.isSafereversemode() && !StringUtils.isEmpty(order.getOrder_transid())) {
				// Runs after the adapter save, so the row already exists to update.
				// reverse_transid is reset to an empty string whenever an order transaction id is
				// stored.
				Map<String, Object> flds = new HashMap<String, Object>();
				flds.put("order_transid", order.getOrder_transid());
				flds.put("reverse_transid", "");

				orderadapter.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
			}

			if (calcConfig != null && calcConfig.isEnableorderext()) {
				// With order extensions enabled, account_date is written only when present; an
				// empty map skips the adapter call.
				Map<String, Object> flds = new HashMap<String, Object>();
				if (!StringUtils.isEmpty(order.getAccount_date())) {
					flds.put("account_date", order.getAccount_date());
				}

				if (flds.size() > 0) {
					orderadapter.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
				}
			}

			// 自定义扩展
			if (bc != null) {
				// The callback runs after every field update and before the message. It receives
				// the storage, not yet destroyed, and the adapter.
				bc.onSave(storage, orderadapter, order);
			}

			// 添加消息队列
			if (sendmq) {
				// The message is built from the in-memory order, not reloaded. sendOrdertoMq
				// catches its own exceptions, so a publish failure does not abort the save.
				sendOrdertoMq(order);
			}
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 更新券赠送分配信息
	 * 
	 * @param order 订单主体
	 * @param groups 管道组
	 * @throws Exception
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void updateGainAllot(OrderMainBean order, String[] groups) throws Exception {

		// Re-stamps promotion, coupon-use, coupon-gain and order-level gain rows of an existing
		// order with fresh seqnos and one timestamp, then passes the order and groups to the
		// adapter's updateorder.
		OrderAdapterService orderadapter = getAdapterInstance();

		FMybatisTemplate storage = getOrderStorage();

		try {

			OrderMainBean centerorder = orderadapter.SearchOrder(order.getEnt_id(), order.getBillno(), order.getMarket());
			if (centerorder == null) {
				throw new ServiceException("50000", "[{0}]订单不存在,请检查记账!", new Object[] { order.getBillno() });
			}

			// 获取数据库utc时间戳
			long utctime = getUtcTime(storage);

			// 记录当前时间
			if ("R".equalsIgnoreCase(order.getInvoice_status()) || "X".equalsIgnoreCase(order.getInvoice_status())) {
				// Status R or X stores the current JVM time, formatted yyyy-MM-dd HH:mm:ss, in
				// receive_dist.
				order.setReceive_dist(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}

			// 订单ptype配置,判断是否需需要回写原始单券赠送信息
			List<OrderCopGainAllotBean> specgains = null;
			// specgains becomes a non-null list when the bill number starts with any key of
			// specgain_ptype; the map values are not read. With key TH, billno TH01 enables
			// write-back and billno SA01 does not.
			if (getCalcConfig().getSpecgain_ptype() != null) {
				for (Map.Entry<String, String> map : getCalcConfig().getSpecgain_ptype().entrySet()) {
					if (order.getBillno().startsWith(map.getKey())) {
						specgains = new ArrayList<OrderCopGainAllotBean>();
						break;
					}
				}
			}

			for (OrderSellDetailBean sell : order.getSell_details()) {

				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null) {
					for (OrderSellPopBean pop : pops) {
						// 如果是FC规则判断FC是否被禁用了， 而且不为提示的情况下 则不显示
						if ((!PromotionImpl.isUseRule(pop.getPop_policy_group()) && !"X".equalsIgnoreCase(pop.getPop_flag()) && !"NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))
								|| (PromotionImpl.isUseRule(pop.getPop_policy_group()) && "0".equals(pop.getPop_mode()))) {

							pop.setEnt_id(order.getEnt_id());
							pop.setSeqno(UniqueID.getUniqueID());
							pop.setBillno(order.getBillno());
							pop.setRowno(sell.getRowno());
							pop.initInsertMember(utctime);
							pop.setSale_market(order.getMarket());
							pop.setSale_date(order.getSale_date());
						}
					}
				}

				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
				if (uses != null) {
					for (OrderCopUsesAllotBean allot : uses) {
						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());
					}
				}

				List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
				if (gains != null) {
					for (OrderCopGainAllotBean allot : gains) {

						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());

						if (specgains != null) {

							// Each gain allocation is cloned for the original bill. The clone
							// takes its bill number from the line's return_billno, its rowno from
							// return_over parsed as an int (a non-numeric value throws
							// NumberFormatException), and a gain_srcno pointing back to this bill.
							OrderCopGainAllotBean oca = (OrderCopGainAllotBean) allot.clone();
							oca.setSeqno(UniqueID.getUniqueID());
							oca.setBillno(sell.getReturn_billno());
							oca.setRowno(Integer.parseInt(sell.getReturn_over()));
							oca.setGain_srcno(order.getBillno());

							specgains.add(oca);
						}
					}
				}
			}

			// 优惠券信息
			if (order.getCoupon_gains() != null) {
				for (OrderCopGainsBean gains : order.getCoupon_gains()) {

					gains.setEnt_id(order.getEnt_id());
					gains.setSeqno(UniqueID.getUniqueID());
					gains.setBillno(order.getBillno());
					gains.initInsertMember(utctime);
					gains.setSale_market(order.getMarket());
					gains.setSale_date(order.getSale_date());
				}
			}

			// 保存
			orderadapter.updateorder(order, groups);

			// 回写原始单的券赠送分配信息
			if (specgains != null && specgains.size() > 0) {

				// Clones are batch-inserted through the batchinsservice bean on the same storage.
				// Each inserted row is then updated by ent_id, billno and seqno to set policy_type
				// and gain_srcno explicitly.
				BatchInsService batchIns = SpringBeanFactory.getBean("batchinsservice", BatchInsService.class);
				batchIns.batchInsert(storage, OrderCopGainAllotBean.class, specgains);

				for (OrderCopGainAllotBean allot : specgains) {

					Criteria criteria = Criteria.where("ent_id").is(allot.getEnt_id()).and("billno").is(allot.getBillno()).and("seqno").is(allot.getSeqno());

					Query query = new Query(criteria);
					Update update = new Update();
					update.set("policy_type", allot.getPolicy_type());
					update.set("gain_srcno", allot.getGain_srcno());

					storage.update(query, update, OrderCopGainAllotBean.class);
				}
			}

			// 发送消息
			if (specgains == null) {
				// The message is sent only when no prefix matched, so a matching bill sends none
				// even if it had no gains to copy.
				sendOrdertoMq(order);
			}
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 更新订单状态
	 * 
	 * @param order 订单主体
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void updateGainStatus(OrderMainBean order) throws Exception {

		FMybatisTemplate storage = getOrderStorage();

		OrderAdapterService orderadapter = getAdapterInstance();

		try {

			OrderMainBean centerorder = orderadapter.SearchOrder(order.getEnt_id(), order.getBillno(), order.getMarket());
			if (centerorder == null) {
				throw new ServiceException("50000", "[{0}]订单不存在,请检查记账!", new Object[] { order.getBillno() });
			}

			// 保存
			Map<String, Object> flds = new HashMap<String, Object>();
			// invoice_status is written whatever its value, even null. Consumer id and type are
			// written only as a pair, when both are non-empty.
			flds.put("invoice_status", order.getInvoice_status());

			if (!StringUtils.isEmpty(order.getConsumers_id()) && !StringUtils.isEmpty(order.getConsumers_type())) {
				flds.put("consumers_id", order.getConsumers_id());
				flds.put("consumers_type", order.getConsumers_type());
			}

			orderadapter.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);

			// 清除订单附加信息
			Criteria criteria = Criteria.where("ent_id").is(order.getEnt_id()).and("billno").is(order.getBillno());
			Query query = new Query(criteria);
			// Additional rows are counted first and deleted only when some exist. The message that
			// follows reloads the order with gains from storage instead of using the passed bean.
			if (storage.count(query, OrderAdditionalBean.class) > 0) {
				storage.delete(query, OrderAdditionalBean.class);
			}

			// 发送消息
			sendOrdertoMq(order.getEnt_id(), order.getBillno(), order.getMarket());
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 判断订单是否存在
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return true,如果订单存在,否则false
	 */
	@Override
	public boolean checkOrderExist(long ent_id, String billno, String market) {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// Existence is decided by the adapter lookup alone; any non-null result counts.
			OrderMainBean centerorder = orderadapter.SearchOrder(ent_id, billno, market);
			if (centerorder == null) {
				return false;
			}
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
		return true;
	}

	/**
	 * 判断订单是否存在
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return 存在,则返回订单,否则空
	 */
	@Override
	public OrderMainBean checkOrderBeanExist(long ent_id, String billno, String market) {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// Fetching storage runs the day-database switch before the lookup; the template itself
			// is only destroyed afterwards.
			storage = getOrderStorage();

			return orderadapter.SearchOrder(ent_id, billno, market);
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 删除一条订单
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return true:成功删除,false:不成功
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public boolean deleteOrder(long ent_id, String billno, String market) {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			storage = getOrderStorage();

			// Local deletion and the prefixed message happen only for an existing order. The
			// remote DELETE sync below runs either way, and its errors are printed, not thrown, so
			// true is returned unless a local step throws.
			OrderMainBean centerorder = orderadapter.SearchOrder(ent_id, billno, market);
			if (centerorder != null) {
				String prix = "D";

				// The adapter deletes first. The message is then built for D prefixed to the bill
				// number with a null market, so 1001 becomes D1001, loaded through the
				// three-argument sendOrdertoMq.
				orderadapter.deleteOrder(ent_id, billno, market);

				Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
				Query query = new Query(criteria);

				// Also removes the rows of table m$eventpolicylimitlog for this enterprise and
				// bill.
				storage.delete(query, "m$eventpolicylimitlog");

				// 添加消息队列,带D标识
				sendOrdertoMq(ent_id, prix + billno, null);
			}

			// The DELETE request is sent only when a URI is registered for parentsvr, and
			// bill_detail carries just the bill number.
			if (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(this.parentsvr))) {
				try {

					JSONObject json = new JSONObject();
					json.put("billno", billno);

					JSONObject param = new JSONObject();
					param.put("calc_mode", "DELETE");
					param.put("calc_billid", "SYNC");
					param.put("bill_detail", json);

					String paramstr = param.toJSONString();
					RestClientUtils.getRestUtils().sendRequest(ent_id, this.parentsvr, paramstr);
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}

			if (!StringUtils.isEmpty(this.orderService)) {

			}

		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
		return true;
	}

	/**
	 * 更新订单字段
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param fields 更新字段
	 * @return
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public boolean updateOrderFields(long ent_id, String billno, Map<String, Object> fields) {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// Any field map goes to the adapter. A message follows only when invoice_status is
			// present and not N: send_status Y from sendOrder sends none, while invoice_status Y
			// reloads and sends the order.
			orderadapter.updateOrderFields(ent_id, billno, fields);

			if (fields.containsKey("invoice_status") && !"N".equalsIgnoreCase(fields.get("invoice_status").toString())) {

				sendOrdertoMq(ent_id, billno, null);
			}
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
		return false;
	}

	/**
	 * 更新取消订单字段
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param type 撤销类型
	 * @param fields
	 * @return
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public boolean updateCancelOrderFields(long ent_id, String billno, String type, Map<String, Object> fields) throws Exception {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			orderadapter.updateCancelOrderFields(ent_id, billno, type, fields);
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
		return false;
	}

	/**
	 * 加载取消订单
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param type 撤销类型
	 * @return
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public CancelOrderBean loadCancelOrder(long ent_id, String billno, String type) throws Exception {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {
			return orderadapter.loadCancelOrder(ent_id, billno, type);
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/***
	 * 记录取消订单
	 * 
	 * @param ord 订单
	 * @throws Exception
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void takeOrderCancel(CancelOrderBean ord) throws Exception {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// 获取数据库utc时间戳
			storage = getOrderStorage();
			// Storage here supplies the timestamp and the day switch; the cancel record itself,
			// with send and exec status N, is stored by the adapter.
			long utctime = getUtcTime(storage);

			// 订单主信息初始化
			ord.setSend_status("N");// 初始设置不传送
			ord.setExec_status("N");
			ord.initInsertMember(utctime);

			orderadapter.takeOrderCancel(ord);
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 查询Order头档
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return
	 */
	@Override
	public OrderMainBean loadOrderHead(long ent_id, String billno, String market) {

		OrderAdapterService orderadapter = getAdapterInstance();
		// Returns the adapter's header without calcRemainderPay, unlike loadOrder.
		return orderadapter.SearchOrder(ent_id, billno, market);
	}

	/**
	 * 查询Order
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return
	 */
	@Override
	public OrderMainBean loadOrder(long ent_id, String billno, String market) throws Exception {

		// Defaults noexisterr to true.
		return loadOrder(ent_id, billno, true, market);
	}

	/**
	 * 查询Order
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param noexisterr 不存在,返回错误
	 * @param market 管道
	 * @return
	 */
	@Override
	public OrderMainBean loadOrder(long ent_id, String billno, boolean noexisterr, String market) throws Exception {

		// This chain never loads coupon gains.
		return loadOrderSimple(ent_id, billno, noexisterr, market, false);
	}

	/**
	 * 查询Order,根据参数决定是否加载券赠送信息
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param noexisterr 不存在,返回错误
	 * @param market 管道
	 * @param withGains 是否加载券赠送
	 * @return
	 */
	@Override
	public OrderMainBean loadOrderSimple(long ent_id, String billno, boolean noexisterr, String market, boolean withGains) throws Exception {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// A null result skips the recalculation and is returned as is.
			OrderMainBean order = orderadapter.loadOrder(ent_id, billno, noexisterr, withGains);

			// 反向计算应付金额,实付金额
			if (order != null) {
				order.calcRemainderPay();
			}

			return order;

		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 从历史库加载Order
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param market 管道
	 * @return 返回订单信息
	 */
	@Override
	public OrderMainBean loadOrderFromHistory(long ent_id, String billno, String market) throws Exception {

		// Defaults noexisterr to true and, through the next overload, withGains to false.
		return loadOrderFromHistory(ent_id, billno, true, market);
	}

	/**
	 * 从历史库加载Order
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param noexisterr 不存在,返回错误
	 * @param market 管道
	 * @return 返回订单信息
	 */
	@Override
	public OrderMainBean loadOrderFromHistory(long ent_id, String billno, boolean noexisterr, String market) throws Exception {

		return loadOrderFromHistory(ent_id, billno, noexisterr, market, false);
	}

	/**
	 * 从历史库加载Order,根据参数决定是否加载券赠送信息
	 * 
	 * @param ent_id 企业ID
	 * @param billno 订单号
	 * @param noexisterr 不存在,返回错误
	 * @param market 管道
	 * @param withGains 是否加载券赠送
	 * @return 返回订单信息
	 */
	@Override
	public OrderMainBean loadOrderFromHistory(long ent_id, String billno, boolean noexisterr, String market, boolean withGains) throws Exception {

		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// Same post-processing as loadOrderSimple, but the adapter reads history and also
			// receives the market.
			OrderMainBean order = orderadapter.loadOrderFromHistory(ent_id, billno, noexisterr, market, withGains);

			// 反向计算应付金额,实付金额
			if (order != null) {
				order.calcRemainderPay();
			}

			return order;
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 根据销售单号查询一组退货单
	 * 
	 * @param ent_id 企业ID
	 * @param original_billno 原销售单号
	 * @param type 退货类型
	 * @param market 管道
	 * @return 返回退货单列表
	 */
	@Override
	public List<OrderMainBean> getOrderHistoryByOriginal(long ent_id, String original_billno, String type, String market) throws Exception {

		// Matches history orders on the column original_billno.
		return getOrderHistory("original_billno", ent_id, original_billno, type, market);
	}

	/**
	 * 根据兑换券单号查询一组退货单
	 * 
	 * @param ent_id 企业ID
	 * @param exchange_billno 兑换券单号
	 * @param type 退货类型
	 * @param market 管道
	 * @return 返回退货单列表
	 */
	@Override
	public List<OrderMainBean> getOrderHistoryByExchange(long ent_id, String exchange_billno, String type, String market) throws Exception {

		// Matches history orders on the column exchange_salebillno.
		return getOrderHistory("exchange_salebillno", ent_id, exchange_billno, type, market);
	}

	/**
	 * 根据销售单号/兑换券单号查询一组退货单
	 * 
	 * @param key 原始单号列名
	 * @param ent_id 企业ID
	 * @param billno 原销售单号/兑换券单号
	 * @param type 退货类型
	 * @param market 管道
	 * @return 返回退货单列表
	 */
	@SuppressWarnings("unchecked")
	protected List<OrderMainBean> getOrderHistory(String key, long ent_id, String billno, String type, String market) throws Exception {

		FMybatisTemplate storage = null;
		List<OrderMainBean> orders = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {
			// key is passed through as the column the adapter filters on, and the list is returned
			// as the adapter gives it.
			orders = orderadapter.SearchHisOrder(key, ent_id, billno, type, market);
			return orders;
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 封装发送给mq消息
	 * 
	 * @param order 订单信息
	 * @return 消息数组
	 */
	public JSONArray getMsgforMq(OrderMainBean order) {
		ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2-->开始", 0);
		// A null order or a status of N, compared case-insensitively, yields null; sendOrdertoMq
		// then logs that there is no data and publishes nothing.
		if (order == null) {
			ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2.1-->开始", 0);
			return null;
		}

		if (order.getInvoice_status().equalsIgnoreCase("N")) {
			ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2.2-->开始", 0);
			return null;
		}
		return buildMsgforMq(order);
	}

	/** The message of getMsgforMq, built for an order of any invoice status. */
	protected JSONArray buildMsgforMq(OrderMainBean order) {

		// 全部传券赠送、规则执行记录以及支付信息
		JSONArray Jorderarray = new JSONArray();
		// Produces an array holding one object, {saleorders: [header]}. The header JSON loses
		// sell_additional and gains up to six arrays, each added only when non-empty, so consumers
		// see a missing key rather than an empty array.
		JSONArray Jsellarray = new JSONArray();
		JSONArray Jpoparray = new JSONArray();
		JSONArray Jusesarray = new JSONArray();
		JSONArray Jallotarray = new JSONArray();
		JSONArray Jpayarray = new JSONArray();
		JSONArray Jgainsarray = new JSONArray();

		for (OrderSellDetailBean sell : order.getSell_details()) {
			// Each line is serialized and stripped of its nested coupon and promotion lists, whose
			// entries are flattened into order-level arrays instead.
			JSONObject json_det = (JSONObject) JSON.toJSON(sell);
			// 移除前面的赠送,优惠内容,恢复到最原始的状态
			json_det.remove("coupon_gains");
			json_det.remove("coupon_uses");
			json_det.remove("pop_details");
			Jsellarray.add(json_det);

			List<OrderSellPopBean> pops = sell.getPop_details();
			if (pops != null) {
				for (OrderSellPopBean pop : pops) {
					// 屏蔽掉FC信息
					if ("0".equals(pop.getPop_mode())) {
						// Only pop_mode 0 promotions are published, so a line with modes 0 and 1
						// contributes one entry. Here pop_mode alone decides, unlike the save
						// filter.
						Jpoparray.add(JSON.toJSON(pop));
					}
				}
			}

			List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
			if (uses != null) {
				for (OrderCopUsesAllotBean allot : uses) {
					Jusesarray.add(JSON.toJSON(allot));
				}
			}

			List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
			if (gains != null) {
				for (OrderCopGainAllotBean allot : gains) {
					Jallotarray.add(JSON.toJSON(allot));
				}
			}
		}

		// 支付流水
		if (order.getSell_payments() != null) {
			for (OrderSellPayBean pay : order.getSell_payments()) {
				Jpayarray.add(JSON.toJSON(pay));
			}
		}

		// 优惠券信息
		if (order.getCoupon_gains() != null) {
			for (OrderCopGainsBean gains : order.getCoupon_gains()) {
				Jgainsarray.add(JSON.toJSON(gains));
			}
		}

		JSONObject json_order = (JSONObject) JSON.toJSON(order);

		// The bean's own detail and payment serializations are dropped and replaced by the rebuilt
		// arrays, which are re-added only when non-empty.
		json_order.remove("sell_additional");
		json_order.remove("sell_details");
		json_order.remove("sell_payments");

		JSONArray data = new JSONArray();

		if (Jsellarray.size() > 0) {
			json_order.put("sell_details", Jsellarray);
		}
		if (Jpayarray.size() > 0) {
			json_order.put("sell_payments", Jpayarray);
		}
		if (Jpoparray.size() > 0) {
			json_order.put("saleorderpop", Jpoparray);
		}
		if (Jusesarray.size() > 0) {
			json_order.put("saleorderusecoupon", Jusesarray);
		}
		if (Jallotarray.size() > 0) {
			json_order.put("saleordergaincoupon", Jallotarray);
		}
		if (Jgainsarray.size() > 0) {
			json_order.put("saleordergains", Jgainsarray);
		}
		Jorderarray.add(json_order);

		JSONObject datalist = new JSONObject();
		datalist.put("saleorders", Jorderarray);
		data.add(datalist);

		ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2.3-->开始", 0);

		return data;
	}

	/***
	 * 添加消息队列
	 * 
	 * @param order 订单主体
	 */
	public void sendOrdertoMq(OrderMainBean order) {
		sendOrdertoMq(order, null);
	}

	/***
	 * 添加消息队列
	 * 
	 * @param order 订单主体
	 * @param msgTopic 动态消息队列主题 只在该次订单写入有效 如未指定则按照系统默认
	 */
	public void sendOrdertoMq(OrderMainBean order, String msgTopic) {
		// Any exception, including one thrown during publishEvent, is printed and swallowed, so
		// callers never see a publish failure.
		try {
			// 获取订单数据 订单/明细/支付/pop/赠送/使用分摊
			JSONArray data = getMsgforMq(order);
			if (data != null) {
				publishSaveOrderEvent(data, order.getEnt_id(), order.getMarket(), msgTopic);
				ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2-->开始", 0);
			} else {
				ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--2-->order没有数据", 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/***
	 * 添加消息队列
	 * 
	 * @param ent_id
	 * @param billno
	 * @param market
	 */
	public void sendOrdertoMq(long ent_id, String billno, String market) {

		ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--1-->开始", 0);

		OrderMainBean order = null;
		try {
			// Reloads with noexisterr true and gains included. A load failure becomes a
			// RuntimeException naming the bill, unlike the publish step, which never throws.
			order = loadOrderSimple(ent_id, billno, true, market, true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("订单[" + billno + "]查询失败!");
		}

		sendOrdertoMq(order);

		ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--1-->结束", 0);
	}

	/***
	 * 手动触发推送订单信息到mq
	 * 
	 * @param session 服务会话
	 * @param jsonparam billno:订单号 topic:指定流向的topic
	 * @return
	 */
	public ServiceResponse sendtomq(ServiceSession session, JSONObject jsonparam) {

		OrderMainBean order = null;
		// 获取参数
		String billno = jsonparam.getString("billno");
		// 获取topic 用于对接定制的消息接收方
		String topic = jsonparam.getString("topic");

		try {
			// A given topic overrides the event topic for this message only; the load passes a
			// null market.
			order = loadOrderSimple(session.getEnt_id(), billno, true, null, true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("订单[" + billno + "]查询失败!");
		}
		sendOrdertoMq(order, topic);

		return ServiceResponse.buildSuccess("成功");
	}

	/***
	 * 获取按消息队列格式封装的订单数据
	 * 
	 * @param session 服务会话
	 * @param jsonparam
	 * @return
	 */
	public ServiceResponse getOrderInfoByMqMsgFormat(ServiceSession session, JSONObject jsonparam) {

		OrderMainBean order = null;
		// 获取参数
		String billno = jsonparam.getString("billno");

		try {
			order = loadOrderSimple(session.getEnt_id(), billno, true, null, true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("订单[" + billno + "]查询失败!");
		}

		// Uses buildMsgforMq directly, so even a status N order is returned, and unwraps the
		// single header object from saleorders.
		JSONArray data = buildMsgforMq(order);

		// 只返回orderheads的数据
		JSONObject orderJSON = (JSONObject) data.get(0);
		JSONObject orderheads = (JSONObject) ((JSONArray) orderJSON.get("saleorders")).get(0);
		return ServiceResponse.buildSuccess(orderheads);
	}

	/**
	 * 发送订单
	 * 
	 * @param order 订单主体
	 * @throws Exception 如果发送失败,则返回异常
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	public void sendOrder(OrderMainBean order) throws Exception {

		// 如果不需要上报,直接返回
		if (StringUtils.isEmpty(this.orderService)) {
			return;
		}

		// 电子发票异常情况下,核销数据出错,丢弃出错的核销信息
		if ("E".equalsIgnoreCase(order.getInvoice_status())) {
			order.setInvoice_status("N");
			order.setReceive_address(null);
		}

		// Matching parentsvr sends a SAVE request through sendOrderToOmp; any other name is
		// resolved as an ExtOrderService bean that receives the service name and the order.
		if (this.orderService.equalsIgnoreCase(this.parentsvr)) {
			sendOrderToOmp(order);
		} else {

			// 发送外部扩展Order
			ExtOrderService svr = SpringBeanFactory.getBean(this.orderService, ExtOrderService.class);
			svr.sendOrder(this.orderService, order);
		}

		// 更新订单已经上传状态
		Map<String, Object> flds = new HashMap<String, Object>();
		// send_status Y is written only after the send returns, so a throwing send leaves
		// send_status as it was. The update goes through updateOrderFields, which publishes
		// nothing for this map.
		flds.put("send_status", "Y");

		// 是否需要记录上报的分片编码
		if (!StringUtils.isEmpty(order.getShardingcode())) {

			flds.put("shardingcode", order.getShardingcode());
		}

		updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
	}

	/***
	 * 激活订单发送线程
	 * 
	 * @param limit 批量发送数量
	 * @param err true,发送错误时抛出异常停止发送; false:继续发送
	 * @param market 指定市场发送
	 * @return 返回已发送的订单列表
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> sendAllOrder(int limit, boolean err, String market) throws Exception {

		// Uploads in two passes: cancel orders first when calnotor.ompevent.send.cancelorder is Y,
		// then unsent sale orders, each query given limit and err. With err true the first failing
		// bill aborts the run by rethrowing; with false it is logged and the loop continues. The
		// returned list is the sale-order query result, not the cancel list.
		long startTime = System.currentTimeMillis();
		ServiceLogs.debuglog("eventJobs-sendOrder", "开始执行-发送订单", 0);

		// 如果不需要上报,直接返回
		if (StringUtils.isEmpty(this.orderService)) {
			ServiceLogs.debuglog("eventJobs-sendOrder", "开始执行-发送订单-没有定义orderService,不执行", 0);
			return null;
		}

		List<Map<String, Object>> bills = null;
		FMybatisTemplate storage = null;
		OrderAdapterService orderadapter = getAdapterInstance();
		try {

			// 是否传送取消订单
			if ("Y".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.ompevent.send.cancelorder"))) {

				startTime = System.currentTimeMillis();
				bills = orderadapter.SearchNoSendCancelOrder(limit, err);
				ServiceLogs.debuglog("eventJobs-sendCancelOrder", "执行中-发送取消订单-查询要发送的取消订单[" + bills.size() + "]条", startTime);
				startTime = System.currentTimeMillis();
				ServiceLogs.debuglog("eventJobs-sendCancelOrder", "执行中-发送取消订单-查询要发送的取消订单[" + bills.size() + "]条", startTime);
				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {

						try {
							// ent_id may come back from the query as a number or text, so it is
							// parsed through toString.
							long ent_id = Long.parseLong(map.get("ent_id").toString());

							CancelOrderBean order = orderadapter.loadCancelOrder(ent_id, map.get("billno").toString(),
									map.get("type").toString());

							if (order != null) {

								// A cancel is sent as a bare OrderMainBean holding only bill
								// number, enterprise, market and the cancel type as invoice_type.
								OrderMainBean ord = new OrderMainBean();
								ord.setBillno(order.getBillno());
								ord.setEnt_id(order.getEnt_id());
								ord.setInvoice_type(order.getType());
								ord.setMarket(order.getMarket());

								// 如果服务没设置,不执行
								if (!StringUtils.isEmpty(orderService)) {

									ServiceSession ss = new ServiceSession();
									ss.setEnt_id(order.getEnt_id());
									ss.setMarket(order.getMarket());

									// Without a backup service the request goes to orderService.
									// With one, it goes to orderService plus the backup suffix,
									// and the backup URI travels in the session's service_uri
									// extdata; sendOrderToOmp picks its target the same way.
									String svc = EventRuleUtils.getRuleUtils().getBackupService();
									if (StringUtils.isEmpty(svc)) {
										svc = orderService;
									} else {
										svc = orderService + EventRuleUtils.getRuleUtils().getBackupServiceSuffix();
										ss.addExtdata("service_uri", EventRuleUtils.getRuleUtils().getBackupService());
									}

									JSONObject param = new JSONObject();
									param.put("calc_mode", "SAVECANCEL");
									param.put("calc_billid", "SYNC");
									param.put("bill_detail", ord);

									String paramstr = param.toJSONString();
									getLogger().info(svc + ": " + paramstr); // 打印发送的订单json数据

									RestClientUtils.getRestUtils().sendRequest(ss, svc, paramstr);

									// 更新订单已经上传状态
									Map<String, Object> flds = new HashMap<String, Object>();
									flds.put("send_status", "Y");

									// The cancel's send_status is updated through
									// updateCancelOrderFields, keyed by type as well as bill.
									orderadapter.updateCancelOrderFields(order.getEnt_id(), order.getBillno(), order.getType(), flds);
								}
							}
						} catch (Exception ex) {
							if (err) {
								// 线程状态退出
								throw ex;
							}
							ex.printStackTrace();
							ServiceLogs.debuglog("eventJobs-sendCancelOrder", "执行完成-发送取消订单-发送取消订单错误:" + ex.getMessage(), 0);
						}
					}

					ServiceLogs.debuglog("eventJobs-sendCancelOrder", "执行完成-发送取消订单-发送取消订单[" + bills.size() + "]条", startTime);
				}
			}

			// 先发送取消订单在发送正常订单

			startTime = System.currentTimeMillis();
			bills = orderadapter.SearchNoSendOrder(limit, err);
			ServiceLogs.debuglog("eventJobs-sendOrder", "执行中-发送订单-查询要发送的订单[" + bills.size() + "]条", startTime);
			startTime = System.currentTimeMillis();
			ServiceLogs.debuglog("eventJobs-sendOrder", "执行中-发送订单-查询要发送的订单[" + bills.size() + "]条", startTime);
			if (bills != null && bills.size() > 0) {
				for (Map<String, Object> map : bills) {

					try {
						long ent_id = Long.parseLong(map.get("ent_id").toString());

						// 加载订单
						OrderMainBean ord = loadOrderSimple(ent_id, map.get("billno").toString(), false, market, true);
						// Loaded with noexisterr false and gains included. A null order is skipped
						// without being marked sent; each found order goes through sendOrder,
						// which marks it.
						if (ord != null) {

							// 逐笔发送
							sendOrder(ord);
						}
					} catch (Exception ex) {
						if (err) {
							// 线程状态退出
							throw ex;
						}
						ex.printStackTrace();
						ServiceLogs.debuglog("eventJobs-sendOrder", "执行完成-发送订单-发送订单错误:" + ex.getMessage(), 0);
					}
				}

				ServiceLogs.debuglog("eventJobs-sendOrder", "执行完成-发送订单-发送订单[" + bills.size() + "]条", startTime);
			}

			return bills;

		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/***
	 * 发送到OMP
	 * 
	 * @param calc_order
	 * @throws Exception
	 */
	protected void sendOrderToOmp(OrderMainBean calc_order) throws Exception {

		// The session carries enterprise, market, mana_unit and term_no, and the request wraps the
		// whole order as bill_detail under calc_mode SAVE.
		ServiceSession ss = new ServiceSession();
		ss.setEnt_id(calc_order.getEnt_id());
		ss.setMarket(calc_order.getMarket());
		ss.addExtdata("mana_unit", calc_order.getMana_unit());
		ss.addExtdata("term_no", calc_order.getTerm_no());

		// 获取备用地址
		String svc = EventRuleUtils.getRuleUtils().getBackupService();
		if (StringUtils.isEmpty(svc)) {
			svc = orderService;
		} else {
			svc = orderService + EventRuleUtils.getRuleUtils().getBackupServiceSuffix();
			ss.addExtdata("service_uri", EventRuleUtils.getRuleUtils().getBackupService());
		}

		JSONObject param = new JSONObject();
		param.put("calc_mode", "SAVE");
		param.put("calc_billid", "SYNC");
		param.put("bill_detail", calc_order);

		String paramstr = param.toJSONString();
		getLogger().info(svc + ": " + paramstr); // 打印发送的订单json数据

		RestClientUtils.getRestUtils().sendRequest(ss, svc, paramstr);
	}

	/***
	 * 发送当前系统状态
	 */
	public void sendSystemVersion() {

		// Reports the component version, per-interface average timings, database versions and
		// valid-rule counts as detail lines of a synthetic order sent with calc_mode VERSION.
		if (StringUtils.isEmpty(this.sendVersion)) {
			return;
		}

		String market = null;
		String svr = this.sendVersion;

		// 以路径方式配置时,从属性文件读取市场
		if (this.sendVersion.startsWith("/") || this.sendVersion.startsWith("\\")) {

			// In the path form the report always goes to parentsvr. For example,
			// /conf/app.properties/market splits at the last slash into file /conf/app.properties
			// under the web root and key market, and the trimmed value becomes the market. A read
			// failure or missing key is printed and market stays null.
			svr = parentsvr;

			try {

				String path = this.sendVersion;

				path = path.replace("\\", "/");

				int pos = path.lastIndexOf("/");
				String file = path.substring(0, pos);

				String key = path.substring(pos + 1);
				File input = new File(WebPathUtils.getWebRootPath() + file);

				InputStream is = new FileInputStream(input);

				Properties prop = new Properties();
				prop.load(is);

				is.close();

				market = prop.get(key).toString().trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(svr))) {
			// No URI for the service clears sendVersion, so every later call returns at the first
			// check until the field is set again.
			this.sendVersion = null;
			ServiceLogs.debuglog("eventJobs-sendVersion", "服务地址未配置，不启动", 0);
			return;
		}

		FMybatisTemplate storage = null;
		try {

			OrderMainBean calc_order = new OrderMainBean();
			calc_order.setSell_details(new ArrayList<OrderSellDetailBean>());
			calc_order.setBillno(UniqueID.getHostIP()); // 主机IP
			// The market falls back to the host IP held in billno when none was read from the
			// file.
			calc_order.setMarket(StringUtils.isEmpty(market) ? calc_order.getBillno() : market);
			OrderSellDetailBean self;

			// 处理组件版本
			self = new OrderSellDetailBean();
			// First line: itemcode event, barcode the component version, itemname the host id from
			// UniqueID.
			self.setItemcode("event");
			self.setBarcode(ServiceVersion.getVersion()); // 组件版本
			self.setItemname(UniqueID.getInstance().getHostId()); // 进程号
			calc_order.getSell_details().add(self);

			// 处理接口调用平均时长
			Map<String, JSONObject> elapsed = ServiceVersion.getInstance().getElapsed();
			if (elapsed != null) {
				String[] ss = elapsed.keySet().toArray(new String[0]);
				for (int i = 0; i < ss.length; i++) {
					// Interface names lose the calnotor.omp.event. prefix; barcode holds the avg
					// value and itemname the full timing JSON.
					String key = ss[i].replace("calnotor.omp.event.", "");
					JSONObject json = elapsed.get(ss[i]);

					self = new OrderSellDetailBean();
					self.setItemcode(key); // 接口名
					self.setBarcode(json.getString("avg")); // 平均耗时
					self.setItemname(json.toJSONString());
					calc_order.getSell_details().add(self);
				}
			}

			// 处理数据库版本
			storage = (FMybatisTemplate) getStorageOperations();

			// dbversion rows map sys, ver and memo onto itemcode, barcode and itemname, the same
			// columns saveSystemVersion writes back as sys, ver and memo.
			Query query = new Query();
			List<Map<String, Object>> list = storage.select(query, "dbversion");
			if (list != null && list.size() > 0) {
				for (Map<String, Object> mp : list) {

					OrderSellDetailBean dbver = new OrderSellDetailBean();
					dbver.setItemcode((String) mp.get("sys")); // sys
					dbver.setBarcode((String) mp.get("ver")); // ver
					dbver.setItemname((String) mp.get("memo")); // memo

					calc_order.getSell_details().add(dbver);
				}
			}

			// 日期格式化对象
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

			// 统计数据加载策略
			Map<String, Object> map = new HashMap<String, Object>();
			// saledate and prevdate are today and yesterday as yyyy-MM-dd, passed with the
			// instance market to the select_ValidEvent mapped statement. The SQL Server branch
			// uses only saledate, inlined into its SQL text.
			map.put("saledate", datefmt.format(new Date()));
			map.put("prevdate", datefmt.format(DateUtils.addDays(new Date(), -1)));
			map.put("market", this.getMarket());

			// DB类型
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
				StringBuffer sql = new StringBuffer();
				sql.append("select 'm$eventscopeitem' as sys,count(*) as num from m$eventscopeitem ");
				sql.append("where sta_date <= '" + map.get("saledate") + "' and end_date >= '" + map.get("saledate") + "' ");
				sql.append("and nsta = 2021 ");
				sql.append("UNION ");
				sql.append("select 'm$events' as sys,count(*) as num from m$events ");
				sql.append("where eid in (select evt_id from (");
				sql.append("select distinct evt_id from m$eventscopeitem ");
				sql.append("where sta_date <= '" + map.get("saledate") + "' and end_date >= '" + map.get("saledate") + "' ");
				sql.append("and nsta = 2021 ");
				sql.append(") ta)");
				list = db.selectList("mybatis.sql.select", sql.toString());
			} else {
				list = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_ValidEvent"), map);
			}

			if (list != null && list.size() > 0) {
				for (Map<String, Object> mp : list) {

					OrderSellDetailBean dbver = new OrderSellDetailBean();
					dbver.setItemcode((String) mp.get("sys")); // 统计项目：有效的规则分类
					dbver.setBarcode(String.valueOf(mp.get("num"))); // 数量
					dbver.setItemname((String) mp.get("memo")); // 说明

					calc_order.getSell_details().add(dbver);
				}
			}

			JSONObject param = new JSONObject();
			param.put("calc_mode", "VERSION");
			param.put("calc_billid", "SYNC");
			param.put("bill_detail", calc_order);

			String paramstr = param.toJSONString();
			getLogger().info(svr + ": " + paramstr); // 打印上传组件状态的json数据

			// Sent with enterprise id 0. Any failure in building or sending the report is printed
			// and swallowed.
			long ent_id = 0;
			RestClientUtils.getRestUtils().sendRequest(ent_id, svr, paramstr);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 保存组件数据版本信息
	 * 
	 * @param calc_order
	 */
	@Transactional(value = "transactionManagerEvent", propagation = Propagation.REQUIRED)
	@Override
	public void saveSystemVersion(OrderMainBean calc_order) {
		// Replaces the dbstatus rows of the report's market, running under transactionManagerEvent
		// on the general storage rather than the order database.
		FMybatisTemplate storage = null;
		try {
			List<OrderSellDetailBean> sells = calc_order.getSell_details();
			if (sells != null && sells.size() > 0) {
				storage = (FMybatisTemplate) getStorageOperations();

				Criteria criteria = Criteria.where("market").is(calc_order.getMarket());
				Query query = new Query(criteria);
				// Nothing is deleted when there are no detail lines. Otherwise existing rows go
				// first and one row per line is inserted, all sharing one senddate.
				storage.delete(query, "dbstatus");

				Date dt = new Date();

				// 数据库插入
				for (OrderSellDetailBean sell : sells) {

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("market", calc_order.getMarket());
					map.put("ip", calc_order.getBillno());
					map.put("sys", sell.getItemcode());
					map.put("ver", sell.getBarcode());
					map.put("memo", sell.getItemname());
					map.put("senddate", dt);
					storage.insert(map, "dbstatus");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 发送订单消息至MQ
	 * 
	 * @param Ent_id
	 * @param Market
	 */
	private void publishSaveOrderEvent(JSONArray OrderData, long Ent_id, String Market, String msgTopic) {

		List<NoSendMarketBean> NoSendMarket = null;
		FMybatisTemplate storage = null;

		ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--3.1-->开始", 0);

		// 总开关
		if (NoSendMarket == null || NoSendMarket.size() == 0) {

			// Publication depends only on a Spring context being available; without one the data
			// is dropped and nothing is reported.
			ApplicationContext ac = SpringBeanFactory.getContext();
			ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--3.2-->开始", 0);
			if (ac != null) {
				ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--3.3-->开始", 0);
				// The payload array is wrapped in SaveOrderEventData, and a non-empty msgTopic is
				// set on it for this event only; otherwise the topic is left unset.
				SaveOrderEventData eventData = new SaveOrderEventData(OrderData);

				// 指定消息主题
				if (!StringUtils.isEmpty(msgTopic)) {
					eventData.setMsgTopic(msgTopic);
				}

				SaveOrderEvent soe = new SaveOrderEvent(eventData);
				// publishEvent hands the event to registered listeners for SaveOrderEvent.
				ac.publishEvent(soe);
				ServiceLogs.truedebuglog("SENDMQ_DEBUG", "sendOrdertoMq--3.4-->开始", 0);
			}
		}

	}

	@Override
	public ServiceResponse searchorder(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Pages a customer's orders by cid within an inclusive sale-date range, optionally
		// narrowed by bill, market and invoice type, and returns them with a total count. The
		// session, parameter and cid checks fail with codes 50001, 50003 and 10000.
		FMybatisTemplate storage = null;
		try {
			// date格式化器
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// 校验访问令牌
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			// 校验请求参数
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 校验cid
			if (StringUtils.isEmpty(jsonparam.get("cid"))) {
				return ServiceResponse.buildFailure(session, "10000", "CID IS NULL");
			}

			// 订单搜索上传参数
			String cid = jsonparam.getString("cid");
			// Absent dates default to a range wide enough to cover all orders; absent page values
			// default to page 1 with size 10.
			String sdate = StringUtils.isEmpty(jsonparam.get("sdate")) ? "1900-01-01" : jsonparam.getString("sdate");
			String edate = StringUtils.isEmpty(jsonparam.get("edate")) ? "2099-12-31" : jsonparam.getString("edate");
			int page_no = StringUtils.isEmpty(jsonparam.get("page_no")) ? 1 : jsonparam.getInteger("page_no");
			int page_size = StringUtils.isEmpty(jsonparam.get("page_size")) ? 10 : jsonparam.getInteger("page_size");
			String onlyhead = StringUtils.isEmpty(jsonparam.get("onlyhead")) ? "N" : jsonparam.getString("onlyhead");
			String billno = StringUtils.isEmpty(jsonparam.get("billno")) ? "" : jsonparam.getString("billno");
			String invoice_type = StringUtils.isEmpty(jsonparam.get("invoice_type")) ? "" : jsonparam.getString("invoice_type");
			String market = jsonparam.getString("market");

			// 获取数据库实例
			storage = getOrderStorage();

			// 搜索主表
			Criteria criteria = null;

			if (!StringUtils.isEmpty(billno)) {
				// edate is made inclusive by requiring sale_date to be before the start of the
				// following day. When a billno is given, the market filter is not applied.
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("consumers_id").is(cid).and("billno").is(billno).and("sale_date").gte(sdf.parse(sdate)).lt(DateUtils.addDays(sdf.parse(edate), 1));
			} else {
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("consumers_id").is(cid).and("sale_date").gte(sdf.parse(sdate)).lt(DateUtils.addDays(sdf.parse(edate), 1));
				if (!StringUtils.isEmpty(market)) {
					criteria.and("market").is(market);
				}
			}
			if (!StringUtils.isEmpty(invoice_type)) {
				criteria.and("invoice_type").is(invoice_type);
			}

			// skip is (page_no - 1) * page_size, so page 3 of size 10 skips 20 rows and returns up
			// to 10.
			Query query = new Query(criteria).skip((page_no - 1) * page_size).limit(page_size);

			List<OrderMainBean> list = storage.select(query, OrderMainBean.class);

			// 如果onlyhead为N则获取详情 和 支付信息
			if (onlyhead.equals("N")) {
				// With onlyhead N, each order gets its detail and payment rows. Both use the same
				// ent_id and billno query sorted by rowno, and empty results leave the bean's
				// lists as loaded.
				for (int i = 0; i < list.size(); i++) {
					// 搜索订单详情
					Query querydet = new Query(Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(list.get(i).getBillno())).with(new Sort(Sort.Direction.ASC, "rowno"));
					List<OrderSellDetailBean> sell_details = storage.select(querydet, OrderSellDetailBean.class);
					if (sell_details != null && sell_details.size() > 0) {
						list.get(i).setSell_details(sell_details);
					}

					// 搜索支付信息
					List<OrderSellPayBean> sell_pays = storage.select(querydet, OrderSellPayBean.class);
					if (sell_pays != null && sell_pays.size() > 0) {
						list.get(i).setSell_payments(sell_pays);
					}
				}
			}

			// 统计总数
			query = query.skip(0).limit(0);
			// The count reuses the criteria with skip and limit reset to 0, and a limit of 0 on a
			// Spring Data Query means no limit, so totalcount covers all matching orders across
			// pages.
			long cnt = storage.count(query, OrderMainBean.class);

			JSONObject ret = new JSONObject();
			ret.put("bill_detail", list);
			ret.put("totalcount", cnt);

			return ServiceResponse.buildSuccess(ret);

		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);

			// Only ServiceException becomes a failure response; date parse errors and other
			// exceptions propagate to the caller.
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	@Override
	public ServiceResponse searchtoday(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Counts a customer's orders with sale_date from midnight today onwards, using the same
		// validation codes as searchorder.
		FMybatisTemplate storage = null;
		try {
			// date格式化器
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// 校验访问令牌
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			// 校验请求参数
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 校验cid
			if (StringUtils.isEmpty(jsonparam.get("cid"))) {
				return ServiceResponse.buildFailure(session, "10000", "CID IS NULL");
			}

			// 订单搜索上传参数
			String cid = jsonparam.getString("cid");

			// 获取数据库实例
			storage = getOrderStorage();

			// 获取当前日期
			String today = sdf.format(new Date());

			// 搜索主表
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("consumers_id").is(cid).and("sale_date").gte(sdf.parse(today));

			Query query = new Query(criteria).limit(1);

			long cnt = storage.count(query, OrderMainBean.class);

			JSONObject ret = new JSONObject();
			ret.put("cnt", cnt);

			return ServiceResponse.buildSuccess(ret);

		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);

			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * Lists a customer's orders in one market, without paging, whose sale_date is at or after
	 * times in yyyy-MM-dd HH:mm:ss form, optionally for one invoice_type. Parameters are read
	 * through getParamWithCheck, with times, cid and market flagged as required.
	 */
	public ServiceResponse searchtotimeaft(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {
			// date格式化器
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// 校验访问令牌
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			// 校验请求参数
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 获取参数
			String times = getParamWithCheck(jsonparam, "times", true, ""); // 时间点
			String cid = getParamWithCheck(jsonparam, "cid", true, "");
			String market = getParamWithCheck(jsonparam, "market", true, "");
			String invoice_type = getParamWithCheck(jsonparam, "invoice_type", false, "");

			// 获取数据库实例
			storage = getOrderStorage();

			// 搜索主表
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("market").is(market).and("consumers_id").is(cid).and("sale_date").gte(sdf.parse(times));
			if(!invoice_type.equals("")) {
				// in receives the single string, so only that exact invoice_type matches.
				criteria.and("invoice_type").in(invoice_type);
			}
			Query query = new Query(criteria);
			List<OrderMainBean> orderlist = storage.select(query, OrderMainBean.class);

            JSONObject ret = new JSONObject();
            ret.put("orderlist", orderlist);
			return ServiceResponse.buildSuccess(ret);
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);

			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	@Override
	public void saveBigData(OrderMainBean order, boolean chkexist) {

		// Stamps the order and its children as saveOrder does, records the bill in QNHDataBean for
		// duplicate checks, and publishes the rows as an event grouped per table rather than
		// nested under the header. Only the QNHDataBean marker is inserted here.
		FMybatisTemplate storage = null;
		JSONArray orderarray = new JSONArray();
		JSONArray sellarray = new JSONArray();
		JSONArray poparray = new JSONArray();
		JSONArray usesarray = new JSONArray();
		JSONArray allotarray = new JSONArray();
		JSONArray payarray = new JSONArray();
		JSONArray addarray = new JSONArray();
		JSONArray gainsarray = new JSONArray();

		// 记录所有json数组
		JSONArray Jorderarray = new JSONArray();
		JSONArray Jsellarray = new JSONArray();
		JSONArray Jpoparray = new JSONArray();
		JSONArray Jusesarray = new JSONArray();
		JSONArray Jallotarray = new JSONArray();
		JSONArray Jpayarray = new JSONArray();
		JSONArray Jaddarray = new JSONArray();
		JSONArray Jgainsarray = new JSONArray();

		try {
			storage = getOrderStorage();
			// 检查订单是否存在
			Criteria criteria = Criteria.where("ent_id").is(order.getEnt_id()).and("billno").is(order.getBillno());
			Query query = new Query(criteria);
			// Duplicates are detected only through the QNHDataBean marker for ent_id and billno,
			// not through the adapter.
			if (storage.count(query, QNHDataBean.class) > 0) {
				throw new ServiceException("50000", "[{0}]订单已存在,不能重复!", new Object[] { order.getBillno() });
			}

			// 获取数据库utc时间戳
			long utctime = getUtcTime(storage);

			// 删除产生的附加单/分摊单数据
			if (storage.count(query, OrderSellDetailBean.class) > 0) {
				// Each of the seven child tables is counted and cleared for this bill, so a bill
				// without a marker is processed from no child rows.
				storage.delete(query, OrderSellDetailBean.class);
			}
			if (storage.count(query, OrderSellPayBean.class) > 0) {
				storage.delete(query, OrderSellPayBean.class);
			}
			if (storage.count(query, OrderSellPopBean.class) > 0) {
				storage.delete(query, OrderSellPopBean.class);
			}
			if (storage.count(query, OrderCopUsesAllotBean.class) > 0) {
				storage.delete(query, OrderCopUsesAllotBean.class);
			}
			if (storage.count(query, OrderCopGainAllotBean.class) > 0) {
				storage.delete(query, OrderCopGainAllotBean.class);
			}
			if (storage.count(query, OrderAdditionalBean.class) > 0) {
				storage.delete(query, OrderAdditionalBean.class);
			}
			if (storage.count(query, OrderCopGainsBean.class) > 0) {
				storage.delete(query, OrderCopGainsBean.class);
			}
			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
				// On SQLite an explicit status N becomes E, the same as in saveOrder.
				if ("N".equalsIgnoreCase(order.getInvoice_status())) {
					order.setInvoice_status("E");
				}
			}
			if (order.getConsumers_data() != null && order.getConsumers_data().size() > 0) {
				order.setReceive_city(JSON.toJSONString(order.getConsumers_data()));
			}

			// 订单主信息初始化
			order.initInsertMember(utctime);
			order.setSend_status("N");// 初始设置不传送
			order.setKeyno(String.valueOf(UniqueID.getUniqueID()));

			for (OrderSellDetailBean sell : order.getSell_details()) {
				sell.setEnt_id(order.getEnt_id());
				sell.setSeqno(UniqueID.getUniqueID());
				sell.setBillno(order.getBillno());
				sell.initInsertMember(utctime);
				sell.setSale_market(order.getMarket());
				sell.setSale_date(order.getSale_date());
				sellarray.add(sell);
				Jsellarray.add(JSON.toJSON(sell));

				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null) {
					for (OrderSellPopBean pop : pops) {
						// 如果是FC规则判断FC是否被禁用了， 而且不为提示的情况下 则不显示
						if ((!PromotionImpl.isUseRule(pop.getPop_policy_group()) && !"X".equalsIgnoreCase(pop.getPop_flag()) && !"NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))
								|| (PromotionImpl.isUseRule(pop.getPop_policy_group()) && "0".equals(pop.getPop_mode()))) {

							// Same promotion filter as saveOrder; only stamped pops are added to
							// the event arrays.
							pop.setEnt_id(order.getEnt_id());
							pop.setSeqno(UniqueID.getUniqueID());
							pop.setBillno(order.getBillno());
							pop.setRowno(sell.getRowno());
							pop.initInsertMember(utctime);
							pop.setSale_market(order.getMarket());
							pop.setSale_date(order.getSale_date());
							poparray.add(pop);
							Jpoparray.add(JSON.toJSON(pop));
						}
					}
				}

				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
				if (uses != null) {
					for (OrderCopUsesAllotBean allot : uses) {
						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());
						usesarray.add(allot);
						Jusesarray.add(JSON.toJSON(allot));
					}
				}

				List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
				if (gains != null) {
					for (OrderCopGainAllotBean allot : gains) {
						allot.setEnt_id(order.getEnt_id());
						allot.setSeqno(UniqueID.getUniqueID());
						allot.setBillno(order.getBillno());
						allot.setRowno(sell.getRowno());
						allot.initInsertMember(utctime);
						allot.setSale_market(order.getMarket());
						allot.setSale_date(order.getSale_date());
						allotarray.add(allot);
						Jallotarray.add(JSON.toJSON(allot));
					}
				}
			}

			// 支付明细
			if (order.getSell_payments() != null) {
				for (OrderSellPayBean pay : order.getSell_payments()) {
					pay.setEnt_id(order.getEnt_id());
					pay.setSeqno(UniqueID.getUniqueID());
					pay.setBillno(order.getBillno());
					pay.initInsertMember(utctime);
					pay.setSale_market(order.getMarket());
					pay.setSale_date(order.getSale_date());
					payarray.add(pay);
					Jpayarray.add(JSON.toJSON(pay));
				}
			}

			// 附加信息
			if (order.getSell_additional() != null) {
				for (OrderAdditionalBean add : order.getSell_additional()) {
					add.setEnt_id(order.getEnt_id());
					add.setSeqno(UniqueID.getUniqueID());
					add.setBillno(order.getBillno());
					add.initInsertMember(utctime);
					add.setSale_market(order.getMarket());
					add.setSale_date(order.getSale_date());
					addarray.add(add);
					Jaddarray.add(JSON.toJSON(add));
				}
			}

			// 优惠券信息
			if (order.getCoupon_gains() != null) {
				for (OrderCopGainsBean gains : order.getCoupon_gains()) {
					gains.setEnt_id(order.getEnt_id());
					gains.setSeqno(UniqueID.getUniqueID());
					gains.setBillno(order.getBillno());
					gains.initInsertMember(utctime);
					gains.setSale_market(order.getMarket());
					gains.setSale_date(order.getSale_date());
					gainsarray.add(gains);
					Jgainsarray.add(JSON.toJSON(gains));
				}
			}

			orderarray.add(order);
			Jorderarray.add(JSON.toJSON(order));

			// 记录已处理的订单,用于重复检查
			QNHDataBean qnh = new QNHDataBean();
			qnh.setBillno(order.getBillno());
			qnh.setTndd(new Date());
			qnh.setEnt_id(order.getEnt_id());
			// The marker stores bill, enterprise and the current JVM time, and is inserted after
			// all rows are stamped.
			storage.insert(qnh);

		} finally {

			if (storage != null) {
				storage.destroy();
			}
		}

		// This code follows the finally block, so publication happens only when the try block
		// finished without an exception.
		JSONArray data = new JSONArray();

		// 将所有表数据包含在data中
		if (orderarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleorders", Jorderarray);
			data.add(datalist);
		}

		if (sellarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleorderdetail", Jsellarray);
			data.add(datalist);
		}

		if (poparray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleorderpop", Jpoparray);
			data.add(datalist);
		}

		if (usesarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleorderusecoupon", Jusesarray);
			data.add(datalist);
		}

		if (allotarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleordergaincoupon", Jallotarray);
			data.add(datalist);
		}

		if (payarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleorderpay", Jpayarray);
			data.add(datalist);
		}

		if (gainsarray.size() > 0) {
			JSONObject datalist = new JSONObject();
			datalist.put("saleordergains", Jgainsarray);
			data.add(datalist);
		}

		// Published without a topic. Unlike sendOrdertoMq there is no invoice-status check here,
		// and exceptions are not caught.
		publishSaveOrderEvent(data, order.getEnt_id(), order.getMarket(), null);
	}

}
