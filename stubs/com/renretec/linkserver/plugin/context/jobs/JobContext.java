// Stand-in for the server's job context.
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.server.ServerContext;

public class JobContext extends ServerContext {
    private final ScheduledJob job;

    public JobContext(ScheduledJob job) {
        super(job.getName());
        this.job = job;
    }

    public ScheduledJob getJob() {
        return job;
    }
}
