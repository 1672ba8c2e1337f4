-- Model events of the tests (program F writes such rows): event 9001 sells G001 at 80 (special price).
delete from `m$events` where eid between 9001 and 9099;
delete from `m$eventpolicy` where evt_id between 9001 and 9099;
delete from `m$eventscopeitem` where evt_id between 9001 and 9099;
insert into `m$events`(eid,ent_id,corp_id,ename,evt_scd,sta_date,end_date,pri,elevel,etype,egroup,isexclusive,billid,nsta) values (9001,1,'C001','Special price G001',0,'2026-01-01','2099-12-31',100,1,'DISCOUNT','DISCOUNT','N','B9001',2021);
insert into `m$eventpolicy`(pid,evt_id,ent_id,corp_id,evt_scd,pri,ptype,pgroup,popmode,condtype,condmode,summode,sumflag,pname,billid,nsta) values (9101,9001,1,'C001',0,1,'1001','DISCOUNT','0','0','0','0','0','G001 at 80','B9001',2021);
insert into `m$eventscopeitem`(seqno,evt_id,ent_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,joinmode,sta_date,end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,prcmode,poplsj,cstr2,billid,nsta) values (9201,9001,1,'0',0,9101,'1001','DISCOUNT','0',1,1,'0000000001','G001','Y','2026-01-01','2099-12-31','00:00','23:59','%','0',0,0,0,'1',80,'0000000001-G001','B9001',2021);
