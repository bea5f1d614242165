// The start: plays the Grails host (not served) for the lookup files named on the command line.
package tallario.elements

import grails.plugins.quartz.QuartzJobScheduler
import org.grails.datastore.mapping.core.DatastoreUtils
import org.grails.datastore.mapping.multitenancy.resolvers.SystemPropertyTenantResolver
import org.grails.datastore.mapping.simple.SimpleMapDatastore
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory
import org.quartz.listeners.JobListenerSupport
import org.springframework.beans.factory.support.GenericBeanDefinition
import org.springframework.mock.web.MockServletContext
import tallario.elements.core.ApplicationService
import tallario.elements.core.TSystemInstall
import tallario.elements.lookup.BootStrap
import tallario.elements.lookup.LookupReloadJob
import tallario.elements.lookup.LookupService

import java.util.concurrent.CountDownLatch

import static org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_BY_NAME

class Host {

    static context() {
        def ctx = new org.springframework.context.annotation.AnnotationConfigApplicationContext()
        // Registered before refresh so that beans autowired by name with a servletContext property
        // receive this mock; main and the tests read it back by the same name.
        ctx.beanFactory.registerSingleton('servletContext', new MockServletContext())
        ctx.register(ElementsLookupGrailsPlugin)
        [applicationService: ApplicationService, lookupService: LookupService, lookupReloadJob: LookupReloadJob, bootStrap: BootStrap].each {
            // Autowiring by name fills each bean's properties from beans of the same name, so
            // these keys must match the property names the services use for one another.
            ctx.registerBeanDefinition(it.key, new GenericBeanDefinition(beanClass: it.value, autowireMode: AUTOWIRE_BY_NAME))
        }
        ctx.refresh()
        // The datastore is not kept; building it is what binds the TSystemInstall GORM methods
        // (save, count, sessions) that the lookups and tests call.
        new SimpleMapDatastore(DatastoreUtils.createPropertyResolver(['grails.gorm.multiTenancy.mode': 'DISCRIMINATOR',
                'grails.gorm.multiTenancy.tenantResolverClass': SystemPropertyTenantResolver]), [] as List<String>, TSystemInstall)
        ctx
    }

    static void fire(Scheduler quartz, JobKey job) {
        def done = new CountDownLatch(1)
        // The listener is added before the trigger so that a quick run is not missed; await has no
        // timeout, so the scheduler must already be started.
        quartz.listenerManager.addJobListener([getName: { 'fire' }, jobWasExecuted: { c, e -> done.countDown() }] as JobListenerSupport)
        quartz.triggerJob(job)
        done.await()
    }

    static void main(String[] args) {
        def ctx = context()
        LookupService lookups = ctx.getBean(LookupService)
        ApplicationService application = ctx.getBean(ApplicationService)
        // BootStrap runs first, so whatever it hooks into the start-up phases is in place before
        // application.init runs them.
        ctx.getBean(BootStrap).init(ctx.getBean('servletContext'))
        // Each file gets its own shell whose only binding is lookupService, so a script such as
        // lookups.groovy registers through that name.
        application.init { args.each { new GroovyShell(new Binding(lookupService: lookups)).evaluate(new File(it)) } }
        Scheduler quartz = StdSchedulerFactory.defaultScheduler
        def trigger = QuartzJobScheduler.schedule(quartz, ctx.getBean(LookupReloadJob))[0]
        println "LookupReloadJob next fire time: $trigger.nextFireTime"
        quartz.start()
        // Runs one reload now and waits, so the values printed below are loaded without waiting
        // for the cron time; a lookup that throws, like rates, stays null.
        fire(quartz, trigger.jobKey)
        lookups.listLookupRegistry().each { println "lookup $it.name ($it.description): ${lookups.lookup(it.name)}" }
        println "lookups: ${lookups.countLookupRegistry()}"
        application.features.each { println "feature: $it" }
        quartz.shutdown(true)
        ctx.close()
    }
}
