// Stand-in for the Grails quartz plugin (not served): schedules a QuartzJob's triggers on Quartz.
package grails.plugins.quartz

import org.quartz.*

import static org.quartz.CronScheduleBuilder.cronSchedule

class QuartzJobScheduler implements Job {

    static List<Trigger> schedule(Scheduler scheduler, QuartzJob job) {
        List<Trigger> triggers = []
        Closure spec = (Closure) job.getClass().triggers.clone()
        // Only cron is handled; the Grails quartz plugin also takes simple and custom triggers.
        spec.delegate = new Expando(cron: { Map args -> triggers << TriggerBuilder.newTrigger().withSchedule(cronSchedule(args.cronExpression)).build() })
        spec.call()
        scheduler.scheduleJob(JobBuilder.newJob(QuartzJobScheduler).withIdentity(job.getClass().name)
                .usingJobData(new JobDataMap(job: job)).build(), triggers as Set, true)
        triggers
    }

    void execute(JobExecutionContext context) {
        ((QuartzJob) context.mergedJobDataMap.job).execute(context)
    }
}
