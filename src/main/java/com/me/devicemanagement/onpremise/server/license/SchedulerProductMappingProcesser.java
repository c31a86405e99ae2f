/*
 * Decides which server schedules and scheduled tasks stay enabled for the current product, using
 * mapping rules loaded from JSON files under the server's conf directory. A single shared instance
 * loads every rule file listed in used_scheduler_product_file_mapping.json and keeps the merged
 * rules in its cache. resetAllSchedules reads every row of the SchedulerClasses table and matches
 * the rows against the cached rules. It then sets the admin status of task rules and the enabled
 * state of matched and unmatched schedules. processScheduler checks one scheduler against the same
 * cache and records schedulers with no enabled rule in missed-schedulers.json.
 */
package com.me.devicemanagement.onpremise.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.license.handler.CommonOnpremiseServicehandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SchedulerProductMappingProcesser {
    private static final Logger logger = Logger.getLogger(SchedulerProductMappingProcesser.class.getName());
    /**
     * Shared instance that getInstance replaces whenever a reload is requested.
     */
    private static SchedulerProductMappingProcesser schedulerProductMappingProcesser = null;
    /**
     * One reader and one pretty-printing writer serve every JSON file this class reads or writes.
     */
    private final ObjectReader reader = new ObjectMapper().reader();
    private final ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
    /**
     * Merged rules from all module files. Once loaded it is never null, because a failed load
     * stores an empty set instead.
     */
    private Set<SchedulerProductMapping> schedulerProductMappingCache;

    public static SchedulerProductMappingProcesser getInstance() {
        return getInstance(false);
    }

    /**
     * Builds a fresh instance on first use or when isCacheReinitializationNeeded is true. A load
     * that failed leaves an empty, non-null cache, so it is only retried when the flag is passed.
     * Synchronized so that concurrent first calls do not build two instances.
     */
    public static synchronized SchedulerProductMappingProcesser getInstance(boolean isCacheReinitializationNeeded) {
        if (schedulerProductMappingProcesser == null || schedulerProductMappingProcesser.schedulerProductMappingCache == null || isCacheReinitializationNeeded) {
            schedulerProductMappingProcesser = new SchedulerProductMappingProcesser();
            schedulerProductMappingProcesser.initializeSchedulerProductMappingCache(isCacheReinitializationNeeded);
        }
        return schedulerProductMappingProcesser;
    }

    private void initializeSchedulerProductMappingCache(boolean idNeedsToReinitializeCache) {
        if (schedulerProductMappingCache == null || idNeedsToReinitializeCache) {
            schedulerProductMappingCache = getProductMappingSetFromJsonFile();
        }
    }

    /**
     * Reads the top-level file for the list of module file paths and parses those files in
     * parallel. It merges their rules into one set. Any exception here, such as a missing
     * server.home or top-level file, yields an empty rule set.
     */
    private Set<SchedulerProductMapping> getProductMappingSetFromJsonFile() {
        try {
            Path schedProdFileMappingPath = Paths.get(System.getProperty("server.home"), "conf", "used_scheduler_product_file_mapping.json");
            SchedulerModuleMappings mappings = reader.forType(SchedulerModuleMappings.class).readValue(schedProdFileMappingPath.toFile());
            return mappings.getProductMappingPaths().stream().parallel()
                    .map(this::productMappingSet)
                    .flatMap(Set::stream)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Start processing the getCriteriaForScheduleType", e);
            return Collections.emptySet();
        }
    }

    /**
     * Order matters. Task rules are applied first, then rules for matched schedules, then
     * schedules that no rule matched. With no SchedulerClasses rows the method returns before any
     * of these steps, so not even task rules are applied.
     */
    public void resetAllSchedules(boolean isLicenseMigration, String oldProductCode) throws DataAccessException {
        logger.log(Level.INFO, "resetAllSchedules called");

        Set<SchedulerWorkflowMappings> schedulerWorFlowMappingsSet = getAllScheduleDetails();

        if (schedulerWorFlowMappingsSet.isEmpty()) {
            logger.log(Level.WARNING, "The schedule names are empty");
            return;
        }
        // Each matched SchedulerClasses row becomes a copy of its rule that carries the concrete
        // scheduler name.
        Set<SchedulerProductMapping> schedulerTaskProductMappings = constructScheduleTaskProductMapping(schedulerWorFlowMappingsSet);

        //handling task Scheduler
        schedulerProductMappingCache.stream().parallel()
                .filter(mapping -> mapping.getType() == SchedulerProductMapping.ScheduleType.TASK)
                .forEach(this::disableTaskScheduler);

        // collect the schedules that have no product mapping
        Set<String> tempSet = schedulerTaskProductMappings.stream().parallel().map(SchedulerProductMapping::getName).collect(Collectors.toSet());
        // Names of every schedule in the table, minus those matched by some rule, leaves the
        // unmapped schedules.
        Set<String> schedTaskSet = schedulerWorFlowMappingsSet.stream().parallel().map(SchedulerWorkflowMappings::getSchedulerName).collect(Collectors.toSet());
        schedTaskSet.removeAll(tempSet);

        // Outside migration, only rules whose target state is disabled are applied. During
        // migration a rule is kept when "does it cover the old product" differs from its target
        // state. For example, codes {X}, old code Y and enable true gives false != true, so the
        // rule is kept. Codes {ALL} with enable true gives true != true, so it is dropped.
        Predicate<SchedulerProductMapping> criteria = isLicenseMigration ? mapping -> performCustomFilterDuringMigration(mapping, oldProductCode) : mapping -> !mapping.isEnable();

        schedulerTaskProductMappings = schedulerTaskProductMappings.stream()
                .filter(criteria)
                .collect(Collectors.toSet());

        logger.log(Level.INFO, "resetAllSchedules called for schedules and tasks with mapping");
        schedulerTaskProductMappings.stream().parallel()
                .forEach(this::setSchedulerState);


        logger.log(Level.INFO, "Schedulers for unmapped java schedules : {0}", schedTaskSet);

        // Each unmatched name is wrapped in a mapping built from the name alone and goes through
        // the same category check in setSchedulerState.
        schedTaskSet.stream()
                .parallel()
                .map(SchedulerProductMapping::new)
                .forEach(this::setSchedulerState);

        logger.log(Level.INFO, "resetAllSchedules End");
    }

    /**
     * Plain reset, using the current product code as the comparison code. With isLicenseMigration
     * false, that code does not affect the filter.
     */
    public void resetAllSchedules() throws DataAccessException {
        resetAllSchedules(false, CommonOnpremiseServicehandler.getInstance().getCurrentProductCode());
    }

    /**
     * True when the rule's product codes include "ALL" or the old code, and the rule's enable flag
     * says the opposite.
     */
    private boolean performCustomFilterDuringMigration(SchedulerProductMapping mapping, String oldProductCode) {
        return ((mapping.getProductCodeSet().contains("ALL")
                || mapping.getProductCodeSet().contains(oldProductCode))
                != mapping.isEnable());
    }

    /**
     * Looks up the first Scheduled_Task row joined to the schedule named by the rule. It sets that
     * task's admin status to 3 when the rule is enabled and 4 otherwise. No row, or a null id,
     * leaves the task unchanged. Failures are logged per rule so the other rules still run.
     */
    private void disableTaskScheduler(SchedulerProductMapping mapping) {
        try {
            logger.log(Level.INFO, "disableTaskScheduler method start");
            logger.log(Level.INFO, "scheduler name " + mapping.getName()+ " and status need to change : " + mapping.isEnable());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            selectQuery.addJoin(new Join("Schedule","Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), mapping.getName(), 0));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(!dataObject.isEmpty()) {
                Row row=dataObject.getFirstRow("Scheduled_Task");
                Long schedulerId=(Long)row.get("SCHEDULE_ID");
                Long taskId=(Long)row.get("TASK_ID");
                if(schedulerId !=null && taskId !=null) {
                    Scheduler sch = (Scheduler)BeanUtil.lookup("Scheduler");
                    sch.setScheduledTaskAdminStatus(schedulerId, taskId, mapping.isEnable() ? 3 : 4);
                    logger.log(Level.INFO, "Task scheduler "+mapping.isEnable()+" Successfully Scheduler Id : " +schedulerId+"Task Id : "+taskId);
                }
            }
            logger.log(Level.INFO, "disableTaskScheduler method end");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while change the admin state of the scheduler : " + e);
        }
    }

    /**
     * Only categories other than JAVA and UNMAPPED_CATEGORY reach the scheduler API. Mappings in
     * those two categories are logged and left as they are.
     */
    private void setSchedulerState(SchedulerProductMapping mapping) {
        logger.log(Level.INFO, "Change the scheduler status of {0}", mapping);

        if (mapping.getCategory() != SchedulerProductMapping.ScheduleCategory.JAVA && mapping.getCategory() != SchedulerProductMapping.ScheduleCategory.UNMAPPED_CATEGORY) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(mapping.isEnable(), mapping.getName());
        }
    }

    /**
     * Streams are lazy, so errors raised while filtering rows inside mapEachProductMapping surface
     * during this collect and are caught here. In that case no schedule counts as matched. The
     * result is unmodifiable.
     */
    private Set<SchedulerProductMapping> constructScheduleTaskProductMapping(Set<SchedulerWorkflowMappings> scheduleWorkflowSet) {
        try {
            return schedulerProductMappingCache.stream().parallel()
                    .flatMap(mapping -> mapEachProductMapping(mapping, scheduleWorkflowSet))
                    .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception while processing the  used_scheduler_product_file_mapping.json file", e);
            writeDataForMEtrack("Exception:: in constructScheduleTaskProductMapping method " + e.toString());
            return Collections.emptySet();
        }
    }

    /**
     * Read-modify-write of missed-schedulers.json as a JSON set of strings, so a repeated message
     * is stored once. Synchronized because parallel streams can call it concurrently on this
     * instance.
     */
    private synchronized void writeDataForMEtrack(String exception) {
        try {
            Path path = Paths.get(System.getProperty("server.home"), "conf", "missed-schedulers.json");
            Set<String> classNameSet;

            if (!Files.exists(path)) {
                classNameSet = new HashSet<>();
            } else {
                classNameSet = reader.forType(new TypeReference<Set<String>>() {
                }).readValue(path.toFile());
            }

            classNameSet.add(exception);
            writer.writeValue(path.toFile(), classNameSet);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while tracking the exception in reset scheduler MEtrack  ", e);
        }
    }

    /**
     * The try only covers building the stream. Exceptions thrown later, while the predicate runs,
     * propagate to the caller's collect.
     */
    private Stream<SchedulerProductMapping> mapEachProductMapping(SchedulerProductMapping mapping, Set<SchedulerWorkflowMappings> scheduleWorkflowSet) {
        logger.log(Level.INFO, "Start mapEachProductMapping : {0}", mapping);

        try {
            return scheduleWorkflowSet.stream()
                    .parallel()
                    .filter(getCriteriaForScheduleType(mapping.getType(), mapping.getName()))
                    .map(scheduleWorkflowMapping -> new SchedulerProductMapping(scheduleWorkflowMapping.getSchedulerName(), mapping));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while mapping the each product: {0}", mapping);
            return Stream.empty();
        }
    }

    /**
     * Builds the row filter for a rule type. TASK and any other type not listed fall to the
     * default and match nothing, so task rules never match SchedulerClasses rows. A null type
     * throws inside the switch, is caught, and also yields a never-matching filter.
     */
    private Predicate<SchedulerWorkflowMappings> getCriteriaForScheduleType(SchedulerProductMapping.ScheduleType scheduleType, String criteriaString) {
        logger.log(Level.INFO, "Start processing the SchedulerProductMapping : {0} - {1}", new Object[] {scheduleType, criteriaString});
        try {
            Predicate predicate;
            switch (scheduleType) {
                case SCHEDULE_NAME_END_WITH:
                    return scheduleWorkflowMapping -> scheduleWorkflowMapping.getSchedulerName().endsWith(criteriaString);
                case SCHEDULE_NAME_START_WITH:
                    return scheduleWorkflowMapping -> scheduleWorkflowMapping.getSchedulerName().startsWith(criteriaString);
                case SCHEDULE:
                    return scheduleWorkflowMapping -> criteriaString.equals(scheduleWorkflowMapping.getSchedulerName());
                case WORKFLOW:
                    return scheduleWorkflowMapping -> criteriaString.equals(scheduleWorkflowMapping.getWorkflowName());
                case SCHEDULER_CLASS:
                    return scheduleWorkflowMapping -> criteriaString.equals(scheduleWorkflowMapping.getSchedulerClass());
                default:
                    predicate = scheduleName -> false;
                    break;
            }
            return predicate;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "Error While getting the Criteria string : " + scheduleType + " - " + criteriaString);
        }
        return scheduleName -> false;
    }

    /**
     * Loads every SchedulerClasses row as a name, workflow and class triple. An empty table gives
     * an empty set, which stops resetAllSchedules early.
     */
    private Set<SchedulerWorkflowMappings> getAllScheduleDetails() throws DataAccessException {
        Set<SchedulerWorkflowMappings> schedulerClassDetailSet = new HashSet<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SchedulerClasses"));
        query.addSelectColumn(new Column(null, "*"));
        DataObject taskDO = DataAccess.get(query);
        if (!taskDO.isEmpty()) {
            Iterator<Row> itr = taskDO.getRows("SchedulerClasses");
            itr.forEachRemaining(schedulerRow -> {
                String schedulerName = (String) schedulerRow.get("SCHEDULER_NAME");
                String workflowName = (String) schedulerRow.get("WORKFLOW_NAME");
                String schedulerClasses = (String) schedulerRow.get("CLASS_NAME");

                schedulerClassDetailSet.add(new SchedulerWorkflowMappings(schedulerName, workflowName, schedulerClasses));
            });
        }
        return schedulerClassDetailSet;
    }

    /**
     * A missing module file is logged and contributes no rules. A file that fails to parse
     * contributes no rules, and the error text is appended to missed-schedulers.json.
     */
    private Set<SchedulerProductMapping> productMappingSet(Path moduleFilePath) {
        Set<SchedulerProductMapping> mappings = Collections.emptySet();
        try {
            logger.log(Level.INFO, "Start processing the {0} file", moduleFilePath);
            if (Files.exists(moduleFilePath)) {
                mappings = reader.forType(new TypeReference<Set<SchedulerProductMapping>>() {
                }).readValue(moduleFilePath.toFile());
            } else {
                logger.log(Level.INFO, "The scheduler product mapping {0} file not found", moduleFilePath);
            }
            logger.log(Level.INFO, "Start processing the {0} file", moduleFilePath);
            return mappings;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "exception while processing the  " + moduleFilePath + " file");
            mappings = Collections.emptySet();
            writeDataForMEtrack("Exception:: in productMappingSet method " + e.toString());
        }
        return mappings;
    }

    /**
     * Applies the same matching rules as getCriteriaForScheduleType, but TASK and any other
     * unlisted type throws instead of returning false. The result is true only when the name
     * matches and the rule is enabled.
     */
    private boolean isValid(SchedulerProductMapping mapping, String scheduleName, String workflowName, String className) {
        SchedulerProductMapping.ScheduleType schType = mapping.getType();
        String name = mapping.getName();

        boolean isSchedulerExist;
        switch (schType) {
            case SCHEDULE_NAME_END_WITH:
                isSchedulerExist = scheduleName.endsWith(name);
                break;
            case SCHEDULE_NAME_START_WITH:
                isSchedulerExist = scheduleName.startsWith(name);
                break;
            case SCHEDULE:
                isSchedulerExist = name.equals(scheduleName);
                break;
            case WORKFLOW:
                isSchedulerExist = name.equals(workflowName);
                break;
            case SCHEDULER_CLASS:
                isSchedulerExist = name.equals(className);
                break;
            default:
                throw new IllegalArgumentException("Invalid ScheduleType: " + schType);
        }

        return isSchedulerExist && mapping.isEnable();
    }

    /**
     * TASK rules are filtered out before isValid runs, so its exception for that type is not
     * reached here. Any exception, such as a null className, is logged and the method returns
     * false.
     */
    public boolean processScheduler(String schName, String workflow, String className) {
        boolean isValid = false;

        try {
            isValid = schedulerProductMappingCache.stream().parallel()
                    .filter(mapping -> mapping.getType() != SchedulerProductMapping.ScheduleType.TASK)
                    .anyMatch(mapping -> isValid(mapping, schName, workflow, className));

            if (!isValid) {
                // The same file that writeDataForMEtrack uses, but this write is not inside a
                // synchronized method.
                Path path = Paths.get(System.getProperty("server.home"), "conf", "missed-schedulers.json");
                Set<String> classNameSet;

                if (!Files.exists(path)) {
                    classNameSet = new HashSet<>();
                } else {
                    classNameSet = reader.forType(new TypeReference<Set<String>>() {
                    }).readValue(path.toFile());
                }

                // Keeps the simple class name. For "a.b.FooTask", lastIndexOf gives 3, so
                // "FooTask" is stored. A name with no dot gives -1 + 1 = 0, so the whole string is
                // stored.
                String clsNme =  className.substring(className.lastIndexOf(".") + 1);
                classNameSet.add(clsNme);
                writer.writeValue(path.toFile(), classNameSet);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while track the scheduler", e);
        }
        return isValid;
    }
}
