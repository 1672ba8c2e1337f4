/*
 * Selects which publish task factories apply to an event. initTaskFactoryList gathers every
 * PublishEventTaskFactory bean from the Spring context. filter keeps each factory whose own
 * isMatch accepts the event and whose channel passes matchByChannel. matchByChannel reads two
 * environment parameters: per-store-channel overrides first, then a system-wide default list. Both
 * are matched against the factory's publish channel by substring.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IPublishService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class PublishService implements IPublishService {

    /**
     * Fallback for publishKey when that parameter is unset. It is compared with contains, so any
     * factory channel that is a substring of this list passes.
     */
    String defaultValue = "WDK,DUODIAN";
    String publishKey = "omp.event.publish.default.type";
    /**
     * Holds comma-separated entries of the form channel_type; entries without an underscore are
     * ignored.
     */
    String publishCustomizeKey = "omp.event.publish.customize.type";


    @Override
    public boolean matchByChannel(PublishEventTaskFactory<EventDto> p, EventDto e) {
        // 渠道定制化
        String customizeValue = EnvironmentParaUtils.getEnvPra(publishCustomizeKey, "");
        // An unset parameter yields the empty string, which splits into one empty entry. The
        // underscore check then skips it, so only the default rule applies.
        String[] customizeValues = customizeValue.split(",");
        List<EvtScopeOrgBean> list = e.getEvtScopeOrgBeans();
        EvtScopeOrgBean evtScopeOrgBean = null;
        int falseCount = 0;

        for (String c : customizeValues) {
            // 跳过不是 渠道_类型 格式的配置项
            if (c.split("_").length < 2) {
                continue;
            }
            String channel = c.split("_")[0];      // 渠道id
            String type = c.split("_")[1];         // 对应具体渠道
            for (EvtScopeOrgBean org: list) {
                if (org.getChl_code() == null) {
                    continue;
                }
                // The store's chl_code is upper-cased but the configured channel is not, so
                // configured channels must be written in upper case to match. A matching store
                // whose type does not contain the factory channel counts as one refusal.
                if (org.getChl_code().toUpperCase().equals(channel)) {
                    if (type.contains(p.getPublishChannel())) {
                        return true;
                    } else {
                        falseCount += 1;
                    }
                }
            }
        }
        // The default is skipped only when the refusal count equals the number of stores. For
        // example, two stores each refused once gives 2 == 2 and returns false, while no matching
        // stores leaves the count at 0 and falls through to the default.
        if (falseCount > 0 && falseCount == list.size()) {
            return false;
        }

        // 走系统默认
        String value = EnvironmentParaUtils.getEnvPra(publishKey, defaultValue);
        System.out.println("p.getPublishChannel()=" + p.getPublishChannel());
        if (value.contains(p.getPublishChannel())) {
            return true;
        }
        return false;
    }

    @Override
    public List<PublishEventTaskFactory> filter(EventDto head, List<PublishEventTaskFactory> taskFactorys) {
        List<PublishEventTaskFactory> rtn = new ArrayList<>(taskFactorys.size());

        for (PublishEventTaskFactory factory : taskFactorys) {
            // && short-circuits, so the channel check and its parameter reads run only for
            // factories whose isMatch accepted the event.
            if (factory.isMatch(head) && matchByChannel(factory, head)) {
                rtn.add(factory);
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED", "匹配渠道[{0}]活动[{1}]的分发定义", 0L, factory.getPublishChannel(), factory.getDesc());
            } else {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "没有匹配渠道[{0}]活动[{1}]的分发定义", 0L, factory.getPublishChannel(), factory.getDesc());
            }
        }
        return rtn;
    }

    @Override
    public List<PublishEventTaskFactory> initTaskFactoryList(){

        List<PublishEventTaskFactory> taskFactorys = new ArrayList<>();
        // A new list is built on each call, and the bean map's values are copied in the map's
        // iteration order.
        Map<String, PublishEventTaskFactory> map = SpringBeanFactory.getContext().getBeansOfType(PublishEventTaskFactory.class);
        map.forEach((k,v)->{
            taskFactorys.add(v);
        });

        return  taskFactorys;
    }
}
