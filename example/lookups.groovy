// Sample lookups of an application, run by Host.
import tallario.elements.core.TSystemInstall

lookupService.registerLookup(name: 'installs', description: 'System installs saved so far') {
    new TSystemInstall().save(flush: true)
    TSystemInstall.count()
}
lookupService.registerLookup(name: 'rates') {
    throw new IllegalStateException('rate source unavailable')
}
