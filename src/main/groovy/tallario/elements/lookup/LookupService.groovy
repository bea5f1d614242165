/*
 * Keeps a registry of named lookups in a servlet context attribute, each entry holding a loading
 * closure and its last loaded value. init must run first to create the empty list. After that,
 * registerLookup adds entries, reloadLookups runs every closure in a new session and stores the
 * results, and lookup reads a stored value back. Admin menu features are registered only when the
 * list is not empty.
 */
package tallario.elements.lookup

import tallario.elements.core.ApplicationService
import tallario.elements.core.TSystemInstall
import grails.gorm.multitenancy.WithoutTenant
import groovy.util.logging.Slf4j
import org.apache.commons.lang.time.StopWatch
import org.springframework.beans.factory.annotation.Autowired

import javax.servlet.ServletContext

@Slf4j
class LookupService {

    ApplicationService applicationService

    @Autowired
    private ServletContext servletContext

    void init() {
        // lookupRegistry -> [ [name: '', description: '', lookupClosure: closure, value: null], ...]
        servletContext.setAttribute('lookupRegistry', [])
    }

    void registerFeatures() {
        // Groovy truth treats an empty list as false, so the features appear only if
        // registerLookup ran before this call.
        if (servletContext.getAttribute('lookupRegistry')) { //Only create Feature if there is an actual Lookup registered
            applicationService.registerFeature(
                    controller: 'integration',
                    authorities: ['ROLE_ADMIN'],
            )

            applicationService.registerFeature(
                    parent: 'integration',
                    controller: 'lookup',
                    icon: 'fa-cloud-upload-alt',
                    authorities: ['ROLE_ADMIN'],
            )
        }
    }

    /**
     * Register a closure to load data
     *
     * @param args
     * @param lookupClosure
     */
    void registerLookup(Map args, Closure lookupClosure) {
        String name = args.name
        String description = args.description ?: '-'

        log.info "Registering lookup '[$name] $description'"
        // A duplicate name is ignored and the first closure registered is kept, though the log
        // line above is still written.
        if (listLookupRegistry().find { it['name'] == name }) {
            return
        }
        listLookupRegistry().add([name: name, description: description, lookupClosure: lookupClosure, value: null])
    }

    /**
     * Load calls the "loading closure"
     */
    @WithoutTenant
    private void loadLookup(String name) {
        Map entry = listLookupRegistry().find { it['name'] == name }
        // Unknown names and entries without a closure are skipped, so their value stays unchanged.
        if (!entry || !entry.lookupClosure)
            return
        TSystemInstall.withNewSession {
            log.info "Loading lookup object: '$name'..."
            StopWatch sw = new StopWatch()
            sw.start()
            def loadedValue = entry.value
            try {
                loadedValue = entry.lookupClosure?.call()
            } catch (e) {
                log.error "ERROR loading lookup object: '$name'"
                e.printStackTrace()
            } finally {
                // If the closure throws, the previous value is kept.
                entry.value = loadedValue
            }
            sw.stop()
            log.info "...completed in ${sw.toString()}"
        }
    }

    List listLookupRegistry() {
        return servletContext.getAttribute('lookupRegistry')
    }

    Integer countLookupRegistry() {
        return listLookupRegistry().size()
    }

    def lookup(String name) {
        Map lookup = listLookupRegistry().find { it['name'] == name }
        // Throws a NullPointerException when no lookup has this name, and returns null until the
        // lookup has been loaded.
        return lookup.value
    }

    /**
     * Iterates each registered lookup and calls its "loading closure"
     */
    void reloadLookups() {
        // Loads run one after another in registration order, each in its own session.
        for (entry in listLookupRegistry())
            loadLookup( entry['name'] )
    }
}
