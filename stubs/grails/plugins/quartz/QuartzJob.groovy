// Stand-in for the Grails quartz plugin's job type (not served).
package grails.plugins.quartz

import org.quartz.JobExecutionContext

interface QuartzJob {

    def execute(JobExecutionContext context)
}
