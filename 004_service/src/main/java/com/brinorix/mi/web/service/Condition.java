package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * Element type of ScheduleRecord.conditionList. It carries no properties of its own: no caller
 * reads or writes one.
 */
public class Condition implements Serializable {
}
