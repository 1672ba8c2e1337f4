-- Model events of the tests (program F writes such rows): event 9001 sells G001 at 80 (special price);
-- event 9002 gives members a 0.9 discount rate (VIP) on G009; event 9003 takes coupons 02/A on G001, 20 per 100.
delete from `m$events` where eid between 9001 and 9099;
delete from `m$eventpolicy` where evt_id between 9001 and 9099;
delete from `m$eventscopeitem` where evt_id between 9001 and 9099;
delete from `m$eventpolicyladder` where evt_id between 9001 and 9099;
delete from `m$eventresultcoupon` where evt_id between 9001 and 9099;
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9001,1,'C001','Special price G001',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9001',2021);
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9002,1,'C001','VIP rate G009',0,'2026-01-01','2099-12-31',100,1,'90233','VIP','N','B9002',2021),
	(9003,1,'C001','Coupon A on G001',0,'2026-01-01','2099-12-31',100,1,'COUPONUSE','COUPONUSE','N','B9003',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,pname,billid,nsta) values (9101,9001,1,'C001',0,1,'1001','DISCOUNT','0','0','0','0','0','G001 at 80','B9001',2021),
	(9102,9002,1,'C001',0,1,'90233','VIP','0','0','0','0','0','G009 at 0.9','B9002',2021),
	(9103,9003,1,'C001',0,1,'COUPONUSE','COUPONUSE','3','0','2','0','0','20 per 100','B9003',2021);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9201,9001,1,'0',0,9101,'1001','DISCOUNT','0',1,1,'0000000001','G001','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'1',80,'0000000001-G001','B9001',2021),
	(9202,9002,1,'0',0,9102,'90233','VIP','0',1,1,'0000000001','G009','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'1',0.9,'0000000001-G009','B9002',2021),
	(9203,9003,1,'0',0,9103,'COUPONUSE','COUPONUSE_02_A','0',1,1,'0000000001','G001','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G001','B9003',2021);
insert into `m$eventpolicyladder`(lid,lname,evt_id,corp_id,evt_scd,policy_id,pri,levelsl,levelje,condsl,condje,billid,nsta,ent_id) values (9303,'20 per 100',9003,'C001',0,9103,1,0,100,0,100,'B9003',2021,1);
insert into `m$eventresultcoupon`(seqno,evt_id,corp_id,evt_scd,policy_id,ladder_id,resulttype,pay_type,cop_type,calc_mode,use_levelje,use_condje,cop_je,billid,nsta,ent_id) values (9403,9003,'C001',0,9103,9303,'1','02','A','1',100,100,20,'B9003',2021,1);
-- Group promotion: event 9005 takes 30 off when G005 and G006 together reach 200 (policy 9105, one ladder), checked
-- against its payment scope (paypopcheck Y, as in the events F makes of B's bills; it has none).
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9005,1,'C001','200 less 30 on G005 G006',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9005',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,paypopcheck,pname,billid,nsta) values (9105,9005,1,'C001',0,1,'1002','DISCOUNT','1','0','2','1','0','Y','200 less 30','B9005',2021);
insert into `m$eventpolicyladder`(lid,lname,evt_id,corp_id,evt_scd,policy_id,pri,levelsl,levelje,condsl,condje,prcmode,popje,billid,nsta,ent_id) values (9305,'200 less 30',9005,'C001',0,9105,1,0,200,0,200,'3',30,'B9005',2021,1);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9205,9005,1,'0',0,9105,'1002','DISCOUNT','0',1,0,'0000000001','G005','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G005','B9005',2021),
	(9206,9005,1,'0',0,9105,'1002','DISCOUNT','0',1,0,'0000000001','G006','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G006','B9005',2021);
-- Limits: event 9004 sells G003 at 40 under policy 9104, limited (cstr3 'G') to 1 time in all (EVTSTOT).
delete from `m$eventpolicylimit` where evt_id between 9001 and 9099; delete from `m$eventpolicylimitlog` where policy_id between 9101 and 9199;
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9004,1,'C001','Limited price G003',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9004',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,pname,cstr3,billid,nsta) values (9104,9004,1,'C001',0,1,'1001','DISCOUNT','0','0','0','0','0','G003 at 40','G','B9004',2021);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9204,9004,1,'0',0,9104,'1001','DISCOUNT','0',1,1,'0000000001','G003','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'1',40,'0000000001-G003','B9004',2021);
insert into `m$eventpolicylimit`(seqno,evt_id,corp_id,evt_scd,policy_id,ladder_id,cop_type,limit_mode,tot_popcs,billid,nsta,ent_id) values (9504,9004,'C001',0,9104,0,'%','POLY',1,'B9004',2021,1);
-- POP auth: company C001 (id 7), G001 in store M001 (group GZ1, counter ZG1), rate code PC1 valid in
-- June 2026, auth card A100 (password 123), G001 not payable with 05 in M001.
delete from erpcorp where nrid = 1; delete from erpsku where nrid = 1; delete from erporg where nrid = 1;
delete from erpdept where nrid = 1; delete from erpcounter where nrid = 1; delete from erppopcode where nrid = 1;
delete from popcodeskubean where nrid = 1; delete from erpauthorizationcard where kmcode = 'A100'; delete from erppaymodelimit where nrid = 1;
insert into erpcorp values (1,'C001',7);
insert into erpsku values (1,7,301,'SPU1',302,'G001');
insert into erporg values (1,7,401,'M001');
insert into erpdept values (1,7,'M001',501,'GZ1');
insert into erpcounter values (1,7,'M001',601,'ZG1');
insert into erppopcode values (1,7,701,'PC1','5','M001',20260601,20260630);
insert into erpauthorizationcard(custno,name,hy,khrq,sxrq,mdh,kmcode,pass,maxzk) values ('A100','Card A100','Y','2026-01-01','2026-12-31','M001','A100','123',0.8);
insert into erppaymodelimit(cguid,nrid,ncorp,crpcode,crpscode,cpaycode) values ('L1',1,'C001','M001','G001','05');
-- Event 9006: policy 'Code YHM01' is the promotion code YHM01 (an item row with unit_code YHM and the code
-- in goods_code, as B writes them). Event 9007 gives members coupon 02/B, 20 per 100 of G011, but none when part is
-- paid with 07 (payexcpispop N, 07 kept out of its gains). Event 9008 takes 30 off when a member's G012 of the day
-- reaches 200 (summode 2).
delete from `m$eventpolicynopay` where evt_id between 9001 and 9099;
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9006,1,'C001','Code YHM01',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9006',2021),
	(9007,1,'C001','Coupon B on G011',0,'2026-01-01','2099-12-31',100,1,'COUPONGAIN','COUPONGAIN','N','B9007',2021),
	(9008,1,'C001','Daily 200 less 30 on G012',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9008',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,payexcpispop,pname,billid,nsta) values (9106,9006,1,'C001',0,1,'1001','DISCOUNT','0','0','0','0','0',null,'Code YHM01','B9006',2021),
	(9107,9007,1,'C001',0,1,'COUPONGAIN','COUPONGAIN','3','0','2','0','0','N','20 per 100','B9007',2021),
	(9108,9008,1,'C001',0,1,'1002','DISCOUNT','1','0','2','2','0',null,'Daily 200 less 30','B9008',2021);
insert into `m$eventpolicyladder`(lid,lname,evt_id,corp_id,evt_scd,policy_id,pri,levelsl,levelje,condsl,condje,prcmode,popje,billid,nsta,ent_id) values (9307,'20 per 100',9007,'C001',0,9107,1,0,100,0,100,'0',0,'B9007',2021,1),
	(9308,'200 less 30',9008,'C001',0,9108,1,0,200,0,200,'3',30,'B9008',2021,1);
insert into `m$eventresultcoupon`(seqno,evt_id,corp_id,evt_scd,policy_id,ladder_id,resulttype,pay_type,cop_type,calc_mode,cop_je,billid,nsta,ent_id) values (9407,9007,'C001',0,9107,9307,'1','02','B','1',20,'B9007',2021,1);
insert into `m$eventpolicynopay`(seqno,corp_id,evt_scd,nopay_mode,evt_id,policy_id,joinmode,sta_date,end_date,pay_code,billid,nsta,ent_id) values (9607,'0',0,'10000',9007,9107,'Y','2026-01-01','2099-12-31','07','B9007',2021,1);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,unit_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9207,9006,1,'0',0,9106,'1001','DISCOUNT','0',1,1,'0000000001','YHM01','YHM','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-YHM01','B9006',2021),
	(9208,9007,1,'0',0,9107,'COUPONGAIN','COUPONGAIN','0',1,1,'0000000001','G011',null,'Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G011','B9007',2021),
	(9209,9008,1,'0',0,9108,'1002','DISCOUNT','0',1,0,'0000000001','G012',null,'Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G012','B9008',2021);
-- Points on G013 for members: event 9009 gives 10 points 01/JFB per 100; event 9010 (level 2) shares points 01/JFB
-- (calc mode 4, twice the base points) summed over the rows (summode 1).
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9009,1,'C001','Points 10 on G013',0,'2026-01-01','2099-12-31',100,1,'POINTGAIN','POINTGAIN','N','B9009',2021),
	(9010,1,'C001','Shared points on G013',0,'2026-01-01','2099-12-31',90,2,'POINTGAIN','POINTGAIN','N','B9010',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,pname,billid,nsta) values (9109,9009,1,'C001',0,1,'POINTGAIN','POINTGAIN','3','0','2','0','0','10 points','B9009',2021),
	(9110,9010,1,'C001',0,1,'POINTGAIN','POINTGAIN','3','0','2','1','0','Shared points','B9010',2021);
insert into `m$eventpolicyladder`(lid,lname,evt_id,corp_id,evt_scd,policy_id,pri,levelsl,levelje,condsl,condje,prcmode,popje,billid,nsta,ent_id) values (9309,'10 points',9009,'C001',0,9109,1,0,0,0,100,'0',0,'B9009',2021,1),
	(9310,'Shared points',9010,'C001',0,9110,1,0,0,0,100,'0',0,'B9010',2021,1);
insert into `m$eventresultcoupon`(seqno,evt_id,corp_id,evt_scd,policy_id,ladder_id,resulttype,pay_type,cop_type,calc_mode,cop_je,billid,nsta,ent_id) values (9409,9009,'C001',0,9109,9309,'1','01','JFB','1',10,'B9009',2021,1),
	(9410,9010,'C001',0,9110,9310,'1','01','JFB','4',2,'B9010',2021,1);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9210,9009,1,'0',0,9109,'POINTGAIN','POINTGAIN','0',1,1,'0000000001','G013','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G013','B9009',2021),
	(9211,9010,1,'0',0,9110,'POINTGAIN','POINTGAIN','0',1,1,'0000000001','G013','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G013','B9010',2021);
-- Event 9011 takes coupons 02/C, 20 per ladder hit (100 of G015), on the rest of the order (cstr3 Y: reverse calculation);
-- its coupon rule has no condition amount.
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9011,1,'C001','Coupon C beside G015',0,'2026-01-01','2099-12-31',100,1,'COUPONUSE','COUPONUSE','N','B9011',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,pname,billid,nsta) values (9111,9011,1,'C001',0,1,'COUPONUSE','COUPONUSE','3','0','2','0','0','20 per 100','B9011',2021);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9212,9011,1,'0',0,9111,'COUPONUSE','COUPONUSE_02_C','0',1,1,'0000000001','G015','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'0',0,'0000000001-G015','B9011',2021);
insert into `m$eventpolicyladder`(lid,lname,evt_id,corp_id,evt_scd,policy_id,pri,levelsl,levelje,condsl,condje,billid,nsta,ent_id) values (9311,'20 per 100',9011,'C001',0,9111,1,0,100,0,100,'B9011',2021,1);
insert into `m$eventresultcoupon`(seqno,evt_id,corp_id,evt_scd,policy_id,ladder_id,resulttype,pay_type,cop_type,calc_mode,use_levelje,use_condje,cop_je,cstr3,billid,nsta,ent_id) values (9411,9011,'C001',0,9111,9311,'1','02','C','1',0,0,20,'Y','B9011',2021,1);
