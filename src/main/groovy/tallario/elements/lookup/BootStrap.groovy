/*
 * Hooks lookup setup into application startup: the lookup service is initialised in the
 * before-init phase, and its features are registered in the after-init phase.
 */
package tallario.elements.lookup

import tallario.elements.core.ApplicationService
import groovy.util.logging.Slf4j

@Slf4j
class BootStrap {

    ApplicationService applicationService
    LookupService lookupService

    def init = { servletContext ->
        applicationService.beforeInit {
            lookupService.init()
        }
        applicationService.afterInit {
            lookupService.registerFeatures()
        }
    }

    def destroy = {
    }
}
