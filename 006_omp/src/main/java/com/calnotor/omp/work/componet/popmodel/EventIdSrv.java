/*
 * Hands out event ids per enterprise under the rule id "eventid". getEventId asks GlobRuleSrv for
 * one id on each call, while getbatchEventId goes through a KeyGen built on first use with
 * cachenum 1.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.util.KeyGen;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 按企业生成事件ID
 * 
 *
 */
@Component
public class EventIdSrv {
    private long cachenum=1;
    private KeyGen key;
    private String ruleid="eventid";
    @Autowired
    private GlobRuleSrv globrulesrv ;
    
    
    public GlobRuleSrv getGlobrulesrv() {
        return globrulesrv;
    }



    public void setGlobrulesrv(GlobRuleSrv globrulesrv) {
        this.globrulesrv = globrulesrv;
    }



    /**
     * The KeyGen is built once and reused, so it receives whichever GlobRuleSrv is set at the
     * first getbatchEventId call.
     */
    private KeyGen getkeygen() {
        if(null==key) {
            key = new KeyGen(ruleid,cachenum,globrulesrv);
        }
       return key;
    }

    
    
    public long getEventId(long ent_id) {
        return globrulesrv.getnext(ent_id,ruleid,"#","#");
    }
    
    public void getbatchEventId(long ent_id,long num) {
        getkeygen().getbatch(ent_id, num);
    }
    
    
    
}
