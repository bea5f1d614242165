/*
 * Quartz job that calls the lookup service to reload lookup tables once a day on a cron schedule.
 */
package tallario.elements.lookup

import grails.plugins.quartz.QuartzJob
import org.quartz.JobExecutionContext

class LookupReloadJob implements QuartzJob {

    static triggers = {
        cron cronExpression: '0 0 3 * * ?' // run at 3am every day of every month
    }

    /**
     * Injected by Grails by property name; execute needs it set.
     */
    LookupService lookupService

    def description = "Reloads lookup tables"

    def execute(JobExecutionContext context) {
        lookupService.reloadLookups()
    }
}
