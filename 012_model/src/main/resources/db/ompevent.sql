-- Program F's own tables in the database `ompevent`, which it shares with program D: the model-event tables it writes
-- (m$events ...) and the saved orders ModelMaint.ClearHisOrders deletes are in 011_ompevent's ompevent.sql.
CREATE TABLE IF NOT EXISTS `globpopdefine` (
	`moduleid` varchar(200),
	`typeid` varchar(200),
	`typegroup` varchar(200),
	`typename` varchar(200),
	`etype` varchar(200),
	`pri` int,
	`ispoint` varchar(200),
	`isexclusive` varchar(200),
	`popmode` varchar(200),
	`prcmode` varchar(200),
	`prcprecision` varchar(200),
	`summode` varchar(200),
	`sumflag` varchar(200),
	`condtype` varchar(200),
	`condmode` varchar(200),
	`levelminus` varchar(200),
	`psymbol` varchar(200),
	`islowrule` varchar(200),
	`payexcpispop` varchar(200),
	`excppay` varchar(200),
	`paytype` varchar(200),
	`paycode` varchar(200),
	`payname` varchar(200),
	`coptype` varchar(200),
	`billmodtype` varchar(200),
	`popeventmodule` varchar(200),
	`poprulemodule` varchar(200),
	`repgroup` varchar(200),
	`calc_mode` varchar(200),
	`period` varchar(200),
	`ent_id` bigint
);

CREATE TABLE IF NOT EXISTS `dictdetail` (
	`ph_key` bigint,
	`dtcode` varchar(200),
	`ddcode` varchar(200),
	`ddname` varchar(200),
	`ddename` varchar(200),
	`ddvalue` varchar(200),
	`ddflag` varchar(200),
	`ddpcode` varchar(200),
	`ddislast` varchar(200),
	`ddorderno` int,
	`ddissys` varchar(200),
	`ddnpro1` decimal(18,4),
	`ddnpro2` decimal(18,4),
	`ddnpro3` decimal(18,4),
	`ddnpro4` decimal(18,4),
	`ddnpro5` decimal(18,4),
	`ddcpro1` varchar(200),
	`ddcpro2` varchar(200),
	`ddcpro3` varchar(200),
	`ddcpro4` varchar(200),
	`ddcpro5` varchar(200),
	`ent_id` bigint
);

CREATE TABLE IF NOT EXISTS `extgoods` (
	`mktid` varchar(200),
	`corpid` varchar(200),
	`eid` varchar(200),
	`ent_id` bigint
);

-- master-data views searched by calnotor.omp.mdm.{brand,category,manaframe} (kept here as tables)
CREATE TABLE IF NOT EXISTS `v_brand` (`ent_id` bigint, `brand_code` varchar(100), `brand_name` varchar(200));
CREATE TABLE IF NOT EXISTS `v_category` (`ent_id` bigint, `cate_code` varchar(100), `cate_name` varchar(200), `parent_code` varchar(100));
CREATE TABLE IF NOT EXISTS `v_manaframe` (`ent_id` bigint, `mf_code` varchar(100), `mf_name` varchar(200));
-- SyncModelService: the upstream tmdd up to which each master table is synced
CREATE TABLE IF NOT EXISTS `lastsyncdate` (`ent_id` bigint, `tablename` varchar(100), `lastsyncdate` bigint);
-- TagRely.synctagrely: per enterprise the levels to sync, the REST keys of their dictionary searches and the answer keys
-- (comma lists matched by position)
CREATE TABLE IF NOT EXISTS `sysenterprise` (`ent_id` bigint, `matchlevel` varchar(200), `dicturi` varchar(500), `dictkey` varchar(200));
-- statis: the front nodes (dbconfig) and the status rows each reports, replaced at every report (dbstatus: the VERSION
-- calc of the order service stores them; sys: the key counted, ver: the front's value)
CREATE TABLE IF NOT EXISTS `dbconfig` (`market` varchar(100), `market_name` varchar(200));
CREATE TABLE IF NOT EXISTS `dbstatus` (`market` varchar(100), `ip` varchar(100), `sys` varchar(100), `ver` varchar(200), `memo` varchar(200), `senddate` datetime);
-- GenModelReport (ver clearreport deletes rows older than report_days by logdate): the report tables of PromotionReportBean
CREATE TABLE IF NOT EXISTS `promotionreport` (`logdate` datetime, `seqno` varchar(200), `ent_id` bigint, `billid` varchar(200), 
	`topic` varchar(200), `topiccode` varchar(200), `billtype` varchar(200), `corp_id` varchar(200), `mktid` varchar(200), `channel` 
	varchar(200), `custtype` varchar(200), `codemode` varchar(200), `setmode` varchar(200), `sdate` varchar(200), `edate` 
	varchar(200), `stime` varchar(200), `etime` varchar(200), `itemcode` varchar(200), `barcode` varchar(200), `catcode` 
	varchar(200), `brand` varchar(200), `supid` varchar(200), `mfid` varchar(200), `corp_name` varchar(200), `mktid_name` 
	varchar(200), `channel_name` varchar(200), `custtype_name` varchar(200), `itemname` varchar(200), `catcode_name` varchar(200), 
	`brand_name` varchar(200), `supid_name` varchar(200), `mfid_name` varchar(200), `saleprice` decimal(18,4), `disprice` 
	decimal(18,4), `disprice_yes` decimal(18,4), `fdmode` varchar(200), `popzkfd` decimal(18,4), `poplsjzkfd` decimal(18,4), 
	`purchase_price` decimal(18,4), `maxpopsl` decimal(18,4), `artcode` varchar(200), `unit` varchar(200), `spec` varchar(200), 
	`popmemo` varchar(200), `memo` varchar(200), `nsta` bigint, `tmdd` bigint, `fdresult` varchar(200), `tcrd` bigint, `content` 
	varchar(200), `origin` varchar(200), `isexclusive` varchar(200), `evt_id` bigint, `ladder` varchar(200));
CREATE TABLE IF NOT EXISTS `daypromotionreport` LIKE `promotionreport`;
-- GenModelReport ver todaypromotion: the report of TodayPromotionReportBean; ver todaypromotion_batch (ReportServiceNewImpl)
-- writes the same columns per store
CREATE TABLE IF NOT EXISTS `todaypromotion` (`logdate` datetime, `seqno` varchar(200), `ent_id` bigint, `flag` varchar(200),
	`billid` varchar(200), `topic` varchar(200), `topiccode` varchar(200), `billtype` varchar(200), `corp_id` varchar(200),
	`mktid` varchar(200), `channel` varchar(200), `custtype` varchar(200), `codemode` varchar(200), `sdate` varchar(200),
	`edate` varchar(200), `stime` varchar(200), `etime` varchar(200), `itemcode` varchar(200), `barcode` varchar(200),
	`catcode` varchar(200), `brand` varchar(200), `supid` varchar(200), `corp_name` varchar(200), `mktid_name` varchar(200),
	`channel_name` varchar(200), `custtype_name` varchar(200), `itemname` varchar(200), `catcode_name` varchar(200),
	`brand_name` varchar(200), `supid_name` varchar(200), `saleprice` decimal(18,4), `disprice` decimal(18,4),
	`disprice_yes` decimal(18,4), `fdmode` varchar(200), `popzkfd` decimal(18,4), `poplsjzkfd` decimal(18,4),
	`purchase_price` decimal(18,4), `maxpopsl` decimal(18,4), `artcode` varchar(200), `unit` varchar(200), `spec` varchar(200),
	`popmemo` varchar(200), `memo` varchar(200), `nsta` bigint, `tmdd` bigint, `fdresult` varchar(200), `tcrd` bigint,
	`mfid` varchar(200), `mfid_name` varchar(200), `section` varchar(200), `article` varchar(200), `content` varchar(200),
	`origin` varchar(200), `evt_id` bigint);
CREATE TABLE IF NOT EXISTS `todaypromotion_batch` LIKE `todaypromotion`;
-- the report runs: per enterprise and report table the tmdd of its last run (reports regenerate the events changed since),
-- and each run's flag (N started, Y done) and result
CREATE TABLE IF NOT EXISTS `reporttmdd` (`ent_id` bigint, `tablename` varchar(100), `tmdd` bigint);
CREATE TABLE IF NOT EXISTS `reportflag` (`id` bigint primary key, `opflag` varchar(10), `opresult` varchar(500), `opdate` datetime);
