/*
 * Template for services whose lifecycle calls are split into abstract synchronous hooks plus an
 * asynchronous start hook. create, start and stop time their hooks and log the elapsed
 * milliseconds to StartupDataLogger, while destroy only logs and delegates. start runs
 * synchronousStart on the caller's thread and then hands asynchronousStart to the shared future
 * manager on this instance's own single-thread executor.
 */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.async.CompletableFutureManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractServiceImpl implements Service {

    /**
     * Static, so every subclass shares one manager, built with a one-minute timeout;
     * getFutureManager exposes it for collecting the async start results.
     */
    private static final CompletableFutureManager<String> futureManager = CompletableFutureManager.<String>newBuilder()
            .setTimeout(1, TimeUnit.MINUTES).build();
    private static final Logger logger = Logger.getLogger("DCServiceLogger");
    private static Logger startupDataLog = Logger.getLogger("StartupDataLogger");
    /**
     * Runtime subclass's simple name, used in every log line and async result.
     */
    private final String sourceClass = this.getClass().getSimpleName();
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static CompletableFutureManager<String> getFutureManager(){
        return futureManager;
    }

    @Override
    public void create(DataObject dataobject) throws Exception {
        long startTime = System.currentTimeMillis();
        logger.log(Level.INFO,"Inside {0} create()",sourceClass);
        synchronousCreate(dataobject);
        // Logs, for example, "create - FooService - 250" for a hook that took 250 ms.
        startupDataLog.log(Level.INFO,"create - {0} - {1}",new Object[]{sourceClass,System.currentTimeMillis() - startTime});
        logger.log(Level.INFO,"End {0} create()",sourceClass);
    }

    @Override
    public void start() throws Exception {
        logger.log(Level.INFO,"Inside {0} start()",sourceClass);

        logger.log(Level.INFO,"Inside {0} Synchronous start()",sourceClass);
        long startTime = System.currentTimeMillis();
        // If this throws, the exception propagates and the asynchronous part is never submitted.
        synchronousStart();
        startupDataLog.log(Level.INFO,"Start - {0} - {1}",new Object[]{sourceClass,System.currentTimeMillis() - startTime});
        logger.log(Level.INFO,"End {0} Synchronous start()",sourceClass);

        Callable<String> callable = () -> {
            long start = System.currentTimeMillis();
            asynchronousStart();
            String timeTaken = String.valueOf(System.currentTimeMillis() - start);
            // Result format is name:millis, for example "FooService:1200" when the hook takes 1.2
            // seconds.
            return sourceClass+":"+timeTaken;
        };
        futureManager.runAsyncWithExecutor(callable, singleThreadExecutor);
        // shutdown lets the already submitted task finish but rejects new ones, so start can
        // submit work only once per instance.
        singleThreadExecutor.shutdown();
    }

    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO,"Inside {0} stop()",sourceClass);
        long startTime = System.currentTimeMillis();
        synchronousStop();
        startupDataLog.log(Level.INFO,"Stop - {0} - {1}",new Object[]{sourceClass,System.currentTimeMillis() - startTime});
        logger.log(Level.INFO,"End of {0} stop()",sourceClass);
    }

    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO,"Inside {0} destroy()",sourceClass);
        synchronousDestroy();
    }
    
    public abstract void synchronousCreate(DataObject dataobject) throws Exception;
    public abstract void synchronousStart() throws Exception;
    public abstract void asynchronousStart() throws Exception;
    public abstract void synchronousStop() throws Exception;
    public abstract void synchronousDestroy() throws Exception;

}
