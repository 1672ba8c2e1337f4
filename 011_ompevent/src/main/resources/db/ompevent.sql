-- Program D's tables. The model events (read by the promotion engine, written by program F): the
-- persisted fields of the m$event* beans of 008_event and 009_model.
CREATE TABLE IF NOT EXISTS `m$events` (
	eid bigint, corp_id varchar(255), ename varchar(255), evt_scd bigint, evt_scd_name varchar(255),
	sta_date varchar(255), end_date varchar(255), pri int, elevel int, etype varchar(255),
	egroup varchar(255), isexclusive varchar(255), ispoint varchar(255), memo varchar(255),
	billtype varchar(255), dimension varchar(255), yhcode varchar(255), region varchar(255),
	billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint, yhname varchar(255)
);
CREATE TABLE IF NOT EXISTS `m$eventpolicy` (
	pid bigint, pname varchar(255), evt_id bigint, corp_id varchar(255), evt_scd bigint, pri int,
	ptype varchar(255), pgroup varchar(255), psymbol varchar(255), popmode varchar(255),
	prcprecision varchar(255), selmode varchar(255), summode varchar(255), sumflag varchar(255),
	condtype varchar(255), condmode varchar(255), calcmaxje decimal(18,4), islowrule varchar(255),
	payexcpispop varchar(255), paypopcheck varchar(255), maxpopsl decimal(18,4), maxpopje decimal(18,4),
	memo varchar(255), cstr1 varchar(255), cstr2 varchar(255), cstr3 varchar(255), nnum1 decimal(18,4),
	nnum2 decimal(18,4), nnum3 decimal(18,4), billid varchar(255), nsta bigint, tcrd bigint,
	tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventpolicyladder` (
	lid bigint, lname varchar(255), evt_id bigint, corp_id varchar(255), evt_scd bigint,
	policy_id bigint, pri int, levelsl decimal(18,4), levelje decimal(18,4), condsl decimal(18,4),
	condje decimal(18,4), levelminus varchar(255), prcmode varchar(255), popje decimal(18,4), maxfb int,
	maxsl decimal(18,4), maxje decimal(18,4), memo varchar(255), cstr1 varchar(255), cstr2 varchar(255),
	cstr3 varchar(255), nnum1 decimal(18,4), nnum2 decimal(18,4), nnum3 decimal(18,4),
	billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventpolicylimit` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, policy_id bigint,
	ladder_id bigint, cop_type varchar(255), limit_mode varchar(255), maxpopsl decimal(18,4),
	maxpopje decimal(18,4), cons_day_popcs int, cons_day_popsl decimal(18,4),
	cons_day_popje decimal(18,4), cons_popcs int, cons_popsl decimal(18,4), cons_popje decimal(18,4),
	day_popcs int, day_popsl decimal(18,4), day_popje decimal(18,4), tot_popcs int,
	tot_popsl decimal(18,4), tot_popje decimal(18,4), cstr2 varchar(255), billid varchar(255),
	nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventpolicynopay` (
	seqno bigint, corp_id varchar(255), evt_scd bigint, nopay_mode varchar(255), evt_id bigint,
	policy_id bigint, policy_group varchar(255), chl_code varchar(255), org_code varchar(255),
	joinmode varchar(255), sta_date varchar(255), end_date varchar(255), pay_type varchar(255),
	pay_code varchar(255), pay_name varchar(255), cop_type varchar(255), memo varchar(255),
	billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventresultcoupon` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, policy_id bigint,
	ladder_id bigint, resulttype varchar(255), pay_type varchar(255), pay_code varchar(255),
	pay_name varchar(255), cop_type varchar(255), calc_mode varchar(255), use_levelje decimal(18,4),
	use_condje decimal(18,4), use_prclimit decimal(18,4), use_mutex varchar(255),
	cop_faceval_mode varchar(255), cop_faceval decimal(18,4), cop_zs int, cop_je decimal(18,4),
	cop_je2 decimal(18,4), pot_cashje decimal(18,4), pot_cashrate decimal(18,4),
	pot_isrebate varchar(255), pot_expiremode varchar(255), cop_maxzs int, cop_maxje decimal(18,4),
	gain_use_evt_id varchar(255), gain_use_evt_scd varchar(255), gain_use_scope varchar(255),
	gain_time_type varchar(255), gain_days int, validity_mode varchar(255), validity_days int,
	validity_sdate varchar(255), validity_edate varchar(255), validity_exttime varchar(255),
	memo varchar(255), cstr1 varchar(255), cstr2 varchar(255), cstr3 varchar(255), nnum1 decimal(18,4),
	nnum2 decimal(18,4), nnum3 decimal(18,4), cop_gain_hall varchar(255), cop_gain_nall varchar(255),
	billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint, pot_maxje decimal(18,4)
);
CREATE TABLE IF NOT EXISTS `m$eventresultgift` (
	seqno bigint, evt_id bigint, policy_id bigint, ladder_id bigint, giftgroup int,
	gifttype varchar(255), giftname varchar(255), giftsl decimal(18,4), giftmaxsl decimal(18,4),
	codemode varchar(255), goods_code varchar(255), counter_code varchar(255), gz_code varchar(255),
	brand_code varchar(255), cate_code varchar(255), tag_code1 varchar(255), tag_code2 varchar(255),
	tag_code3 varchar(255), tag_code4 varchar(255), tag_code5 varchar(255), org_code varchar(255),
	unit_code varchar(255), joinmode varchar(255), relation varchar(255), prcmode varchar(255),
	poplsj decimal(18,4), pophyj decimal(18,4), poppfj decimal(18,4), poplsjzkfd decimal(18,4),
	popmemo varchar(255), cstr1 varchar(255), cstr2 varchar(255), billid varchar(255), nsta bigint,
	tcrd bigint, tmdd bigint, ent_id bigint, corp_id varchar(255), evt_scd bigint, grouprow int
);
CREATE TABLE IF NOT EXISTS `m$eventscopeitem` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, policy_id bigint,
	policy_type varchar(255), policy_group varchar(255), relation varchar(255), itemgroup int,
	grouprow int, codemode varchar(255), goods_code varchar(255), counter_code varchar(255),
	gz_code varchar(255), brand_code varchar(255), cate_code varchar(255), tag_code1 varchar(255),
	tag_code2 varchar(255), tag_code3 varchar(255), tag_code4 varchar(255), tag_code5 varchar(255),
	org_code varchar(255), unit_code varchar(255), joinmode varchar(255), sta_date varchar(255),
	end_date varchar(255), sta_time varchar(255), end_time varchar(255), weeklist varchar(255),
	condmode varchar(255), condsl decimal(18,4), condje decimal(18,4), popmax decimal(18,4),
	poszsz varchar(255), levelzkl decimal(18,4), prcmode varchar(255), poplsj decimal(18,4),
	pophyj decimal(18,4), poppfj decimal(18,4), poplsjfdff varchar(255), poplsjzkfd decimal(18,4),
	pophyjfdff varchar(255), pophyjzkfd decimal(18,4), poppfjfdff varchar(255),
	poppfjzkfd decimal(18,4), popmemo varchar(255), memo varchar(255), cstr1 varchar(255),
	cstr2 varchar(255), cstr3 varchar(255), cstr4 varchar(255), monthdays varchar(255),
	nnum1 decimal(18,4), nnum2 decimal(18,4), nnum3 decimal(18,4), popmax_cons_day decimal(18,4),
	popmax_cons_tot decimal(18,4), popmax_day decimal(18,4), popmax_tot decimal(18,4),
	billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventscopepay` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, pay_mode varchar(255),
	pay_type varchar(255), pay_code varchar(255), cop_type varchar(255), joinmode varchar(255),
	pay_name varchar(255), crd_location int, crd_length int, crd_begin varchar(255),
	crd_end varchar(255), memo varchar(255), billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint,
	ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$tagrely` (
	corp_id varchar(255), tag_key varchar(255), ckey varchar(255), org_code varchar(255),
	tag_code varchar(255), tag_rely varchar(255), memo varchar(255), noid int, billid varchar(255),
	nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventscopeorg` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, org_mode varchar(255),
	org_code varchar(255), chl_code varchar(255), city_code varchar(255), prov_code varchar(255),
	joinmode varchar(255), memo varchar(255), billid varchar(255), nsta bigint, tcrd bigint,
	tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventscopecons` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, cons_mode varchar(255),
	cons_id varchar(255), cons_grp varchar(255), cons_rak varchar(255), joinmode varchar(255),
	bd_match_mode varchar(255), bd_stadate varchar(255), bd_enddate varchar(255), bd_days int,
	memo varchar(255), billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventscopeitem_his` (
	seqno bigint, evt_id bigint, corp_id varchar(255), evt_scd bigint, policy_id bigint,
	policy_type varchar(255), policy_group varchar(255), relation varchar(255), itemgroup int,
	grouprow int, codemode varchar(255), goods_code varchar(255), counter_code varchar(255),
	gz_code varchar(255), brand_code varchar(255), cate_code varchar(255), tag_code1 varchar(255),
	tag_code2 varchar(255), tag_code3 varchar(255), tag_code4 varchar(255), tag_code5 varchar(255),
	org_code varchar(255), unit_code varchar(255), joinmode varchar(255), sta_date varchar(255),
	end_date varchar(255), sta_time varchar(255), end_time varchar(255), weeklist varchar(255),
	condmode varchar(255), condsl decimal(18,4), condje decimal(18,4), popmax decimal(18,4),
	poszsz varchar(255), levelzkl decimal(18,4), prcmode varchar(255), poplsj decimal(18,4),
	pophyj decimal(18,4), poppfj decimal(18,4), poplsjfdff varchar(255), poplsjzkfd decimal(18,4),
	pophyjfdff varchar(255), pophyjzkfd decimal(18,4), poppfjfdff varchar(255),
	poppfjzkfd decimal(18,4), popmemo varchar(255), memo varchar(255), cstr1 varchar(255),
	cstr2 varchar(255), cstr3 varchar(255), nnum1 decimal(18,4), nnum2 decimal(18,4),
	nnum3 decimal(18,4), billid varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
-- The saved orders: the persisted fields of 008_event's order beans, and the promotion limit log.
CREATE TABLE IF NOT EXISTS `saleorders` (
	billno varchar(255), channel varchar(255), market varchar(255), term_no varchar(255),
	sale_date datetime, term_invoiceno bigint, invoice_type varchar(255), invoice_status varchar(255),
	last_invoice_status varchar(255), send_status varchar(255), term_operator varchar(255),
	grant_cardno varchar(255), consumers_id varchar(255), consumers_type varchar(255),
	consumers_cardno varchar(255), freight decimal(18,4), freight_fact decimal(18,4),
	ought_pay decimal(18,4), fact_pay decimal(18,4), change_pay decimal(18,4),
	sswr_overage decimal(18,4), fact_overage decimal(18,4), mana_unit varchar(255), keyno varchar(255),
	receive_province varchar(255), receive_city varchar(255), receive_address varchar(255),
	receive_person varchar(255), receive_dist varchar(255), codpay varchar(255),
	original_billno varchar(255), exchange_salebillno varchar(255), nsta bigint, tcrd bigint,
	tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleorderdetail` (
	seqno bigint, billno varchar(255), rowno int, itemcode varchar(255), itemname varchar(255),
	barcode varchar(255), klm varchar(255), analcode varchar(255), gz varchar(255),
	category varchar(255), brand varchar(255), supplier varchar(255), contract varchar(255),
	counter varchar(255), mana_unit varchar(255), market varchar(255), unitcode varchar(255),
	flag varchar(255), flag_assist varchar(255), isdzc varchar(255), price decimal(18,4),
	qty decimal(18,4), factor decimal(18,4), list_amount decimal(18,4), total_discount decimal(18,4),
	sale_amount decimal(18,4), original_billno varchar(255), original_rowno int,
	original_rowno_multi varchar(255), exchange_salerowno varchar(255), return_billno varchar(255),
	return_over varchar(255), poptag varchar(255), termpopvip varchar(255), nojf varchar(255),
	yhmiscanuse varchar(255), qtyrecalc int, qtyrecalc_amount decimal(18,4), qtyrecalc_evtid bigint,
	sale_market varchar(255), sale_date datetime, nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleorderpay` (
	seqno bigint, billno varchar(255), rowno int, flag varchar(255), paytype varchar(255),
	paycode varchar(255), payname varchar(255), coptype varchar(255), payno varchar(255),
	paymemo varchar(255), rate decimal(18,4), amount decimal(18,4), money decimal(18,4),
	overage decimal(18,4), consumers_id varchar(255), coupon_group varchar(255),
	coupon_event_scd varchar(255), coupon_event_id bigint, coupon_policy_id bigint,
	coupon_is_cash varchar(255), coupon_trace_seqno bigint, coupon_balance decimal(18,4),
	rownoid varchar(255), sale_market varchar(255), sale_date datetime, dxtype varchar(255),
	cash_cost decimal(18,4), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleorderpop` (
	seqno bigint, billno varchar(255), rowno int, pop_mode varchar(255), pop_seqno bigint,
	pop_event_billid varchar(255), pop_event_scd bigint, pop_event_id bigint, pop_event_level int,
	pop_policy_id bigint, pop_policy_type varchar(255), pop_policy_group varchar(255),
	pop_policy_symbol varchar(255), pop_describe varchar(255), pop_select varchar(255),
	discount_amount decimal(18,4), discount_share decimal(18,4), freight_mode varchar(255),
	freight_amount decimal(18,4), giftallot_amount decimal(18,4), pop_memo varchar(255),
	sale_market varchar(255), sale_date datetime, pop_flag varchar(255), nsta bigint, tcrd bigint,
	tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleordergains` (
	seqno bigint, billno varchar(255), event_id bigint, policy_id bigint, coupon_group varchar(255),
	coupon_type varchar(255), coupon_name varchar(255), coupon_class varchar(255),
	coupon_account varchar(255), media varchar(255), amount decimal(18,4), face_value decimal(18,4),
	eff_date varchar(255), exp_date varchar(255), `describe` varchar(255), sale_market varchar(255),
	sale_date datetime, nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleordergaincoupon` (
	seqno bigint, billno varchar(255), rowno int, event_id bigint, policy_id bigint,
	coupon_group varchar(255), coupon_type varchar(255), coupon_name varchar(255),
	coupon_class varchar(255), coupon_account varchar(255), amount decimal(18,4),
	sale_market varchar(255), sale_date datetime, nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleorderusecoupon` (
	seqno bigint, billno varchar(255), rowno int, pay_rowno int, coupon_group varchar(255),
	coupon_type varchar(255), amount decimal(18,4), oriamount decimal(18,4), event_id bigint,
	policy_id bigint, pay_code varchar(255), khflag varchar(255), rownoid varchar(255),
	cash_cost decimal(18,4), sale_market varchar(255), sale_date datetime, nsta bigint, tcrd bigint,
	tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `saleorderadditional` (
	seqno bigint, billno varchar(255), rowno int, addkey varchar(255), memo text, nnum1 decimal(18,4),
	nnum2 decimal(18,4), nnum3 decimal(18,4), sale_market varchar(255), sale_date datetime, nsta bigint,
	tcrd bigint, tmdd bigint, ent_id bigint
);
-- memo holds texts such as an order's gain draft: text also where the table was made with varchar(255)
ALTER TABLE saleorderadditional MODIFY memo text;
CREATE TABLE IF NOT EXISTS `saleorderext` (
	ent_id bigint, billno varchar(255), channel varchar(255), market varchar(255),
	mana_unit varchar(255), crossmarketflag varchar(255), original_market varchar(255),
	original_channel varchar(255), original_termno varchar(255), original_operator varchar(255),
	logistical_status varchar(255), receipt_address varchar(255), receipt_person varchar(255),
	receipt_date datetime, contact_tel varchar(255), express_company varchar(255),
	express_no varchar(255), delivery_person varchar(255), delivery_date datetime,
	receipt_confim varchar(255), memo varchar(255), nsta bigint, tcrd bigint, tmdd bigint,
	extmkt_id varchar(255), extmkt_name varchar(255), extoper_id varchar(255),
	extoper_name varchar(255), org_mkt_name varchar(255)
);
CREATE TABLE IF NOT EXISTS `cancelsaleorders` (
	billno varchar(255), type varchar(255), market varchar(255), exec_status varchar(255),
	send_status varchar(255), memo varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `nosendmarket` (
	market varchar(255), nsta bigint, tcrd bigint, tmdd bigint, ent_id bigint
);
CREATE TABLE IF NOT EXISTS `m$eventpolicylimitlog` (
	seqno bigint, ent_id bigint, evt_id bigint, evt_scd bigint, evt_level int, corp_id varchar(64),
	policy_id bigint, cop_type varchar(64), limit_mode varchar(16), billno varchar(64), saledate varchar(20),
	consumers_id varchar(64), market varchar(64), popcs int, popsl decimal(18,4), popje decimal(18,4),
	affirm_time datetime, affirm_status varchar(4), cstr2 varchar(255), cstr3 varchar(255), nsta bigint default 0
);
-- POP auth codes (PopAuthImpl): companies, goods, stores, counter groups, counters and promotion codes
-- (mapper event.popauth), the codes granted per item (PopCodeSKUBean), auth cards, payment limits.
CREATE TABLE IF NOT EXISTS erpcorp (nrid bigint, ccode varchar(64), ntag bigint);
CREATE TABLE IF NOT EXISTS erpsku (nrid bigint, ncorp bigint, nrpid bigint, crpcode varchar(64), nrpsid bigint, crpscode varchar(64));
CREATE TABLE IF NOT EXISTS erporg (nrid bigint, ncorp bigint, noid bigint, cocode varchar(64));
CREATE TABLE IF NOT EXISTS erpdept (nrid bigint, ncorp bigint, cocode varchar(64), ndid bigint, cdcode varchar(64));
CREATE TABLE IF NOT EXISTS erpcounter (nrid bigint, ncorp bigint, cocode varchar(64), nslid bigint, cslcode varchar(64));
CREATE TABLE IF NOT EXISTS erppopcode (
	nrid bigint, ncorp bigint, nrpid bigint, crpcode varchar(64), cflag varchar(8), cocode varchar(64), dstart int, dend int
);
CREATE TABLE IF NOT EXISTS popcodeskubean (
	cguid varchar(64), dstart bigint, dend bigint, nrid bigint, ncorp bigint, noid bigint, nchl bigint, ndid bigint,
	nslid bigint, nppopid bigint, nrpid bigint, nrpsid bigint, nppopcode varchar(64), cocode varchar(64),
	cdcode varchar(64), cslcode varchar(64), crpcode varchar(64), crpscode varchar(64), ndedurate decimal(18,4),
	ndiscount decimal(18,4), cnote varchar(255), nsno bigint, nsta bigint, clng varchar(8), ntzn int, tcrd bigint,
	tmdd bigint, ccrb varchar(64), cmdb varchar(64)
);
CREATE TABLE IF NOT EXISTS erpauthorizationcard (
	custno varchar(64), klb varchar(64), zkdj varchar(64), dzxl varchar(64), maxzk decimal(18,4), hy varchar(8),
	name varchar(255), khrq datetime, sxrq datetime, djyy varchar(64), mdh varchar(64), kmcode varchar(64),
	islmk varchar(64), pass varchar(64)
);
CREATE TABLE IF NOT EXISTS erppaymodelimit (
	cguid varchar(64), nrid bigint, ncorp varchar(64), noid bigint, nrpid bigint, nrspid bigint, npaymode bigint,
	cocode varchar(64), crpcode varchar(64), crpscode varchar(64), cpaycode varchar(64), cdesc varchar(255),
	cnote varchar(255), nsta bigint, tcrd bigint, tmdd bigint
);
