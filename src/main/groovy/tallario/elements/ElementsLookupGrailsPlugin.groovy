/*
 * Declares the Grails plugin descriptor for the lookup module: it turns on Spring scheduling, asks
 * to load after the elements plugin and leaves every lifecycle hook empty.
 */
package tallario.elements

import grails.plugins.Plugin
import groovy.util.logging.Slf4j

import org.springframework.scheduling.annotation.EnableScheduling

@Slf4j
@EnableScheduling
class ElementsLookupGrailsPlugin extends Plugin {

    static final String NAME = 'elements-lookup'

    /**
     * Grails loads the elements plugin before this one, so its services exist first.
     */
    def loadAfter = ['elements']

    def grailsVersion = '3.3.8 > *'

    def pluginExcludes = [
        'grails-app/views/error.gsp'
    ]

    def title = 'Elements Lookup'
    def author = 'Jane Doe, John Roe'
    def authorEmail = 'jane.doe@mail.example, john.roe@mail.example'
    def description = 'Elements Lookup'

    def profiles = ['web']
    def documentation = 'https://www.docs.example/docs'

    /**
     * Returns an empty bean-definition closure, so the plugin registers no Spring beans of its
     * own.
     */
    Closure doWithSpring() { { -> } }

    void doWithDynamicMethods() { }

    void doWithApplicationContext() { }

    void onChange(Map<String, Object> event) { }

    void onConfigChange(Map<String, Object> event) { }

    void onShutdown(Map<String, Object> event) { }
}
