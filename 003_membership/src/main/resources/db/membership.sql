-- Tables of program C (database membership): one per persisted bean, columns = its stored fields;
-- globrule and operationlog are the platform's bill numbers and bill log; membership_remind_list is
-- the expiry-reminder list the xxl jobs build from membership_cid_det (ph_key: the member's row) and
-- send from.

create table if not exists billchanneldetail (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	cancelflag varchar(255),
	billmoduleid varchar(255),
	chgroup varchar(255),
	chgroup_name varchar(255),
	chid varchar(255),
	chid_name varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists billcustdetail (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	custtype varchar(255),
	custtype_name varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists billmktdetail (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	cancelflag varchar(255),
	billmoduleid varchar(255),
	mktgroup varchar(255),
	mktgroup_name varchar(255),
	mktid varchar(255),
	mktid_name varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists membership_base (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	basecode varchar(255),
	base_name varchar(255),
	upgrade_flag varchar(255),
	upgrade_mode varchar(255),
	ent_id bigint
);

create table if not exists membership_base_mktdetail (
	ph_key bigint not null auto_increment primary key,
	basecode varchar(255),
	mktid varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists membership_base_range (
	corp_id varchar(255),
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	basecode varchar(255),
	rowno bigint,
	setmodel varchar(255),
	mktid varchar(255),
	mktid_name varchar(255),
	gbid varchar(255),
	gbbarcode varchar(255),
	gbname varchar(255),
	goodstype varchar(255),
	wmid varchar(255),
	status varchar(255),
	catcode varchar(255),
	catcode_name varchar(255),
	ppcode varchar(255),
	ppcode_name varchar(255),
	mfid varchar(255),
	mfid_name varchar(255),
	shopid varchar(255),
	shopid_name varchar(255),
	supid varchar(255),
	supid_name varchar(255),
	tmdd bigint
);

create table if not exists membership_basetype (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	basecode varchar(255),
	code varchar(255),
	name varchar(255),
	background_pic varchar(255),
	tag_pic varchar(255),
	ent_id bigint
);

create table if not exists membership_basetype_equity (
	ph_key bigint not null auto_increment primary key,
	basecode varchar(255),
	code varchar(255),
	equity_code varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists membership_basetype_grade (
	ph_key bigint not null auto_increment primary key,
	code varchar(255),
	basecode varchar(255),
	up_code varchar(255),
	upgxfje decimal(16,4),
	upgxfcs bigint,
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists membership_buy_rules_award (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	billno varchar(255),
	rowno int,
	award_type varchar(255),
	group_id varchar(255),
	tid varchar(255),
	name varchar(255),
	qtname varchar(255),
	face_mode varchar(255),
	face_val decimal(16,4),
	award_num bigint,
	award_amount decimal(16,4)
);

create table if not exists membership_buy_rules_head (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	custtype varchar(255),
	custtype_name varchar(255),
	channel_id varchar(255),
	channel_name varchar(255),
	czz_value varchar(255),
	validity_mode varchar(255),
	validity_sdate varchar(255),
	validity_edate varchar(255),
	description varchar(255),
	basecode varchar(255),
	code varchar(255),
	name varchar(255),
	act_type varchar(255),
	period_type varchar(255),
	sale_amount decimal(16,4),
	sale_point decimal(16,4),
	ori_price decimal(16,4),
	give_days int,
	billno varchar(255),
	billmoduleid varchar(255),
	billstatus varchar(255),
	billsgno varchar(255),
	inputer varchar(255),
	inputer_name varchar(255),
	inputdate datetime,
	auditor varchar(255),
	auditor_name varchar(255),
	auditdate datetime,
	canceler varchar(255),
	canceler_name varchar(255),
	canceldate datetime,
	lastmodby varchar(255),
	lastmodby_name varchar(255),
	ent_id bigint,
	unique key uk_membership_buy_rules_head (ent_id, billno)
);

create table if not exists membership_buy_rules_msgtemplate (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	billno varchar(255),
	rowno int,
	template_id varchar(255),
	template_name varchar(255)
);

create table if not exists membership_cid_det (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	cid varchar(255),
	basecode varchar(255),
	base_name varchar(255),
	code varchar(255),
	name varchar(255),
	sta_date datetime,
	exp_date datetime,
	last_order_date datetime,
	last_order_billno varchar(255),
	last_order_type varchar(255),
	last_mod_time datetime,
	sendStatus varchar(255)
);

create table if not exists membership_equity (
	ph_key bigint not null primary key,
	ph_timestamp datetime,
	ent_id bigint,
	equity_code varchar(255),
	equity_name varchar(255),
	equity_simple_desc varchar(255),
	equity_remark varchar(255),
	equity_detail_desc varchar(255),
	equity_tag_pic varchar(255),
	status varchar(255),
	tmdd bigint
);

create table if not exists membership_order (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	channel_id varchar(255),
	order_type varchar(255),
	cid varchar(255),
	ctype varchar(255),
	corp_id varchar(255),
	mkt_id varchar(255),
	rule_no varchar(255),
	act_type varchar(255),
	period_type varchar(255),
	description varchar(255),
	basecode varchar(255),
	base_name varchar(255),
	code varchar(255),
	name varchar(255),
	amount decimal(16,4),
	points int,
	num int,
	sta_date varchar(255),
	exp_date varchar(255),
	invited_by varchar(255),
	status varchar(255),
	gh_state varchar(255),
	pay_time datetime,
	cancel_time datetime,
	ent_id bigint
);

create table if not exists membership_orders_pay (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	orderno bigint,
	rowno int,
	paycode varchar(255),
	payname varchar(255),
	paytype varchar(255),
	transaction_id varchar(255),
	amount decimal(16,4),
	ent_id bigint
);

create table if not exists membership_upgrade_errorlog (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	basecode varchar(255),
	order_billno varchar(255),
	error_msg varchar(255)
);

create table if not exists membership_upgrade_recording (
	ph_key bigint not null auto_increment primary key,
	ph_timestamp datetime,
	ent_id bigint,
	order_billno varchar(255),
	order_det_rowno int,
	cid varchar(255),
	membership_code varchar(255),
	membership_level varchar(255),
	order_type varchar(255),
	corpid varchar(255),
	mktid varchar(255),
	chid varchar(255),
	supplier varchar(255),
	gz varchar(255),
	counter varchar(255),
	barcode varchar(255),
	category varchar(255),
	brand varchar(255),
	range_id varchar(255),
	last_cumulative decimal(16,4),
	transaction_amount decimal(16,4),
	current_cumulative decimal(16,4),
	current_frequency int
);

create table if not exists membership_welfare_head (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	billmoduleid varchar(255),
	billstatus varchar(255),
	billsgno varchar(255),
	inputer varchar(255),
	inputer_name varchar(255),
	inputdate datetime,
	auditor varchar(255),
	auditor_name varchar(255),
	auditdate datetime,
	canceler varchar(255),
	canceler_name varchar(255),
	canceldate datetime,
	lastmodby varchar(255),
	lastmodby_name varchar(255),
	ph_timestamp datetime,
	ent_id bigint,
	unique key uk_membership_welfare_head (ent_id, billno)
);

create table if not exists popeventcustdet (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	cancelflag varchar(255),
	billmoduleid varchar(255),
	custtype varchar(255),
	cust_name varchar(255),
	tags varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists popeventdatedet (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	cancelflag varchar(255),
	billmoduleid varchar(255),
	popstime varchar(255),
	popetime varchar(255),
	popsdate datetime,
	popedate datetime,
	popsun varchar(255),
	popmon varchar(255),
	poptue varchar(255),
	popwed varchar(255),
	popthu varchar(255),
	popfri varchar(255),
	popsat varchar(255),
	popall varchar(255),
	date_list text,
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists popeventdetail (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	cancelflag varchar(255),
	popsetmodel varchar(255),
	popjoinmodel varchar(255),
	mktid varchar(255),
	mktid_name varchar(255),
	gbid varchar(255),
	gbbarcode varchar(255),
	gbname varchar(255),
	goodstype varchar(255),
	wmid varchar(255),
	status varchar(255),
	catcode varchar(255),
	catcode_name varchar(255),
	ppcode varchar(255),
	ppcode_name varchar(255),
	mfid varchar(255),
	mfid_name varchar(255),
	shopid varchar(255),
	shopid_name varchar(255),
	supid varchar(255),
	supid_name varchar(255),
	combcode varchar(255),
	combcode_name varchar(255),
	jfrate decimal(16,4),
	jfmultiple decimal(16,4),
	popjj decimal(16,4),
	popzkfd decimal(16,4),
	pophqfd decimal(16,4),
	poprestoretype varchar(255),
	popmaxzk decimal(16,4),
	disrate decimal(16,4),
	disprice decimal(16,4),
	disamt decimal(16,4),
	prcmode varchar(255),
	oldprice decimal(16,4),
	oldjj decimal(16,4),
	newjj decimal(16,4),
	oldkl decimal(16,4),
	newkl decimal(16,4),
	kksupid varchar(255),
	kksupid_name varchar(255),
	popkk decimal(16,4),
	rulememo varchar(255),
	ispopkk varchar(255),
	zkqsl int,
	gbsl int,
	record int,
	iscalc varchar(255),
	ptcode varchar(255),
	ptcode_name varchar(255),
	fdmode varchar(255),
	analyze_code varchar(255),
	orderlimit decimal(16,4),
	custdaylimit decimal(16,4),
	custtotlimit decimal(16,4),
	topicdaylimit decimal(16,4),
	topictotlimit decimal(16,4),
	zkqno varchar(255),
	accnt_type varchar(255),
	accnttypename varchar(255),
	dkjf decimal(16,4),
	accnt_cost decimal(16,4),
	growthtype varchar(255),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists popeventhead (
	ph_key bigint not null auto_increment primary key,
	mktid varchar(255),
	mktid_name varchar(255),
	chid varchar(255),
	chid_name varchar(255),
	custtype varchar(255),
	custtype_name varchar(255),
	tpid varchar(255),
	poplevel varchar(255),
	rate decimal(16,4),
	isvipzsz varchar(255),
	fdresult varchar(255),
	accnttype varchar(255),
	accnttype_name varchar(255),
	billno varchar(255),
	billmoduleid varchar(255),
	billstatus varchar(255),
	billsgno varchar(255),
	inputer varchar(255),
	inputer_name varchar(255),
	inputdate datetime,
	auditor varchar(255),
	auditor_name varchar(255),
	auditdate datetime,
	canceler varchar(255),
	canceler_name varchar(255),
	canceldate datetime,
	lastmodby varchar(255),
	lastmodby_name varchar(255),
	ph_timestamp datetime,
	ent_id bigint,
	unique key uk_popeventhead (ent_id, billno)
);

create table if not exists popruleaccntlimit (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	accnttype varchar(255),
	periodlimit decimal(16,4),
	orderlimit decimal(16,4),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists popruleaccnttypedet (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	rowno int,
	accnttype varchar(255),
	accnttypename varchar(255),
	face_mode varchar(255),
	face_val decimal(16,4),
	ratio decimal(16,4),
	ph_timestamp datetime,
	ent_id bigint
);

create table if not exists operationlog (
	ph_key bigint not null auto_increment primary key,
	billno varchar(255),
	billmoduleid varchar(255),
	billstatus varchar(255),
	usercode varchar(255),
	username varchar(255),
	updatadate datetime,
	code varchar(255),
	oldvalue varchar(255),
	newvalue varchar(255),
	tid varchar(255),
	memo varchar(255),
	ent_id bigint
);

create table if not exists globrule (
	ent_id bigint not null,
	ruleid varchar(64) not null,
	key1 varchar(64) not null,
	key2 varchar(64) not null,
	curval bigint,
	primary key (ent_id, ruleid, key1, key2)
);

create table if not exists membership_remind_list (
	ph_key bigint not null,
	ph_timestamp datetime,
	ent_id bigint,
	cid varchar(255),
	basecode varchar(255),
	base_name varchar(255),
	code varchar(255),
	name varchar(255),
	sta_date datetime,
	exp_date datetime,
	last_order_billno varchar(255),
	last_order_date datetime,
	send_status varchar(1),
	send_date datetime,
	primary key (ph_key, exp_date)
);
