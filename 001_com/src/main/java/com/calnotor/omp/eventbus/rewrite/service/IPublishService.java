/*
 * Declares how publish task factories are prepared for an event: build the full factory list,
 * filter that list for the event, and test whether one factory matches the event's channel.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;

import java.util.List;

public interface IPublishService {
    List<PublishEventTaskFactory> initTaskFactoryList();

    List<PublishEventTaskFactory> filter(EventDto data,List<PublishEventTaskFactory> publishEventTaskFactoryList);

    boolean matchByChannel(PublishEventTaskFactory<EventDto> publishEventTaskFactory, EventDto data);
}
