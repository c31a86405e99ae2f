/*
 * Runs groups of maintenance tasks in parallel, as configured in an XML file under the server.home
 * directory. Its beforeMickeyStart and afterMickeyStart sections are read in that order. For each
 * child whose "parameters" element has taskName "parallelTasks", every "innerparameters" entry
 * with execute="true" is loaded by reflection. Entries whose preChecks pass are submitted, wrapped
 * in MaintenanceTask, to a five-thread pool. After all sections are read, the pool is shut down
 * and awaited for the configured number of minutes.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiThreadedMaintenanceTask implements MaintenanceAPI{
    
    public static Logger logger = Logger.getLogger(MultiThreadedMaintenanceTask.class.getName());

    @Override
    public Boolean preChecks() {
        return true;
    }

    @Override
    public void processTask() {
        // Five threads, so at most five subtasks run at once and the rest queue.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        try {
            logger.info("Inside MultiThreadedMaintenanceTask ");
            //get the task properties
            File fXmlFile = new File(System.getProperty("server.home") + MaintenanceUtil.maintenanceXmlPath);
            DocumentBuilder dBuilder = XMLUtils.getDocumentBuilderInstance();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();
            String[] availStatus = {"beforeMickeyStart","afterMickeyStart"};
            int timeout=0;
            for(int index = 0; index<availStatus.length;index++){
                NodeList statuses =  doc.getElementsByTagName(availStatus[index]);
                // Only the first element with each section tag is used. A missing section gives
                // null here, and the resulting exception goes to the catch.
                Node status = statuses.item(0);
                NodeList exeOrder = status.getChildNodes();

                for (int taskNumber = 0; taskNumber < exeOrder.getLength(); taskNumber++) {
                    Node node = exeOrder.item(taskNumber);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) node;
                        Element task = MaintenanceUtil.getChild(eElement, "parameters");
                        if(task.getAttribute("taskName").equalsIgnoreCase("parallelTasks")){
                            logger.info("Found parallelTasks");
                            Element constraints = MaintenanceUtil.getChild(eElement,"constraints");
                            NodeList subTasks = task.getElementsByTagName("innerparameters");
                            for (int subtaskNumber = 0; subtaskNumber < subTasks.getLength(); subtaskNumber++) {
                                Node subTaskNode = subTasks.item(subtaskNumber);
                                Element subtaskElement = (Element) subTaskNode;
                                // Overwritten for each subtask, so the final wait uses the last
                                // parallelTasks group's maxTimeInMins. If no subtask is found it
                                // stays 0 and the wait returns at once. A non-numeric value throws
                                // and aborts the remaining submissions.
                                timeout=Integer.parseInt(constraints.getAttribute("maxTimeInMins"));
                                
                                if(subtaskElement.getAttribute("execute").equalsIgnoreCase("true")){

                                    String classpath = subtaskElement.getAttribute("classPath");
                                    logger.info("Starting execution for task named = "+classpath);
                                    Class classDefinition = Class.forName(classpath);
                                    // The class needs a public no-argument constructor and must
                                    // implement MaintenanceAPI, or this throws into the catch.
                                    MaintenanceAPI obj = (MaintenanceAPI) classDefinition.newInstance();
                                    if (!obj.preChecks()) {
                                        logger.info("Exiting as pre checks are not satisfied.");
                                    } else {
                                        logger.info("Pre checks are satisfied, Starting thread for "+classpath);
                                        executor.submit(new MaintenanceTask(obj));
                                    }
                                }
                            }
                        }
                    }
                }
            }
    
            executor.shutdown();
            // On timeout this only stops waiting; running and queued tasks are not cancelled.
            executor.awaitTermination(timeout, TimeUnit.MINUTES);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while MultiThreadedMaintenanceTask",e);
            // shutdown lets tasks submitted before the failure finish, but the method returns
            // without waiting for them.
            executor.shutdown();
        }
    }

    @Override
    public void postChecks() {
        
    }

    @Override
    public void interruptHandling() {
        
    }
}
