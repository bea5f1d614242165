/*
 * Checks the lookup plugin end to end on a context from Host.context. Each test registers lookups
 * inside start, which runs BootStrap and then the application phase, and then reads the registry,
 * the loaded values, the features and the Quartz job. JUnit builds a new instance per test, so
 * every test gets its own context and registry.
 */
package tallario.elements.lookup

import grails.plugins.quartz.QuartzJobScheduler
import org.junit.Test
import org.quartz.impl.StdSchedulerFactory
import org.springframework.scheduling.config.TaskManagementConfigUtils
import tallario.elements.Host
import tallario.elements.core.ApplicationService
import tallario.elements.core.TSystemInstall

class LookupJobsTest {

    def ctx = Host.context()
    LookupService lookups = ctx.getBean(LookupService)
    ApplicationService application = ctx.getBean(ApplicationService)

    /**
     * Registrations run as the application closure, between the application service's before and
     * after phases.
     */
    void start(Closure registrations) {
        ctx.getBean(BootStrap).init(ctx.getBean('servletContext'))
        application.init(registrations)
    }

    @Test
    void pluginTurnsOnScheduling() {
        assert ctx.containsBean(TaskManagementConfigUtils.SCHEDULED_ANNOTATION_PROCESSOR_BEAN_NAME)
    }

    @Test
    void startupRunsInitBeforeTheApplicationAndFeaturesAfter() {
        List seen = []
        start {
            lookups.registerLookup(name: 'a') { 1 }
            // Read inside the application phase: the lookup is already counted, but features are
            // added only in the after phase, and only when a lookup exists.
            seen << lookups.countLookupRegistry() << application.features.size()
        }
        assert seen == [1, 0] && application.features == [[controller: 'integration', authorities: ['ROLE_ADMIN']],
                [parent: 'integration', controller: 'lookup', icon: 'fa-cloud-upload-alt', authorities: ['ROLE_ADMIN']]]
    }

    @Test
    void registerLookupDefaultsDescriptionAndKeepsTheFirstOfAName() {
        start {
            lookups.registerLookup(name: 'a') { 1 }
            lookups.registerLookup(name: 'a', description: 'again') { 2 }
        }
        lookups.reloadLookups()
        // The second registration of a is dropped, and a missing description becomes '-'.
        assert lookups.listLookupRegistry().collect { [it.name, it.description, it.value] } == [['a', '-', 1]]
    }

    @Test
    void reloadLoadsInOrderEachInANewSessionAndAFailureKeepsTheValue() {
        def datastore = TSystemInstall.currentGormStaticApi().datastore
        List loads = []
        boolean fail = false
        start {
            lookups.registerLookup(name: 'b') { loads << datastore.currentSession; loads.size() }
            lookups.registerLookup(name: 'a') { if (fail) throw new IllegalStateException(); loads << datastore.currentSession; loads.size() }
        }
        lookups.reloadLookups()
        // Loads follow registration order, not name: b gets 1, then a gets 2.
        assert lookups.listLookupRegistry()*.value == [1, 2]
        fail = true
        lookups.reloadLookups()
        // Second reload: b loads 3, while a throws and keeps 2. Each load had its own session
        // (three distinct ones), and none is left open afterwards.
        assert lookups.listLookupRegistry()*.value == [3, 2] && loads.unique(false).size() == 3 && !datastore.hasCurrentSession()
    }

    @Test
    void lookupReadsTheLoadedValue() {
        start { lookups.registerLookup(name: 'a') { 'A' } }
        assert lookups.lookup('a') == null
        lookups.reloadLookups()
        assert lookups.lookup('a') == 'A'
    }

    @Test
    void registryIsKeptInTheServletContext() {
        start { ['a', 'b'].each { name -> lookups.registerLookup(name: name) { name } } }
        assert ctx.getBean('servletContext').getAttribute('lookupRegistry')*.name == ['a', 'b'] && lookups.countLookupRegistry() == 2
    }

    @Test
    void noFeaturesWithoutALookup() {
        start { }
        assert application.features.empty
    }

    @Test
    void reloadJobIsScheduledDailyAtThreeAndReloadsWhenFired() {
        start { lookups.registerLookup(name: 'a') { 'A' } }
        def quartz = StdSchedulerFactory.defaultScheduler
        def trigger = QuartzJobScheduler.schedule(quartz, ctx.getBean(LookupReloadJob))[0]
        quartz.start()
        Host.fire(quartz, trigger.jobKey)
        quartz.shutdown(true)
        // The cron trigger's next time is 03:00:00 local time; only the fired job loaded a, since
        // start never reloads.
        assert trigger.nextFireTime.format('HH:mm:ss') == '03:00:00' && lookups.lookup('a') == 'A'
    }
}
