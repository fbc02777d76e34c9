// Stand-in for the server's job manager: jobs under users.USER.jobs, run on a timer.
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JobManager {
    private static final JobManager INSTANCE = new JobManager();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "jobs");
        thread.setDaemon(true);
        return thread;
    });

    public static JobManager get() {
        return INSTANCE;
    }

    public JobContext create(String username, ScheduledJob job) {
        JobContext context = new JobContext(job);
        Server.createContext(ContextUtils.jobsContextPath(username)).addChild(context);
        return context;
    }

    /**
     * Runs the job now, then every period (ms); start, end and count are not used here.
     */
    public void addSimpleTrigger(JobContext context, Date start, Date end, int count, long period) {
        run(context.getJob());
        timer.scheduleAtFixedRate(() -> run(context.getJob()), period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Calls the job's function with its input on every context of the mask that has it.
     */
    private void run(ScheduledJob job) {
        for (Context context : ContextUtils.expandMaskToContexts(job.getMask(), Server.getContextManager(), Server.getCallerController())) {
            if (context.getFunctionDefinition(job.getFunction()) == null) {
                continue;
            }
            String outcome;
            try {
                DataTable input = job.getInput() == null ? null : job.getInput().clone();
                outcome = String.valueOf(context.callFunction(job.getFunction(), Server.getCallerController(), input)).trim();
            } catch (Exception ex) {
                outcome = "error: " + ex.getMessage();
            }
            Server.getOutput().println("job " + job.getName() + " " + context.getPath() + ": " + outcome);
        }
    }
}
