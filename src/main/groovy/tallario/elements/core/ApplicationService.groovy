// Runs the start-up phases around the application's own and keeps the features plugins register.
package tallario.elements.core

class ApplicationService {

    List<Closure> beforeInitClosures = []
    List<Closure> afterInitClosures = []
    List<Map> features = []

    void beforeInit(Closure closure) {
        beforeInitClosures << closure
    }

    void afterInit(Closure closure) {
        afterInitClosures << closure
    }

    void registerFeature(Map feature) {
        features << feature
    }

    void init(Closure application) {
        beforeInitClosures*.call()
        application.call()
        afterInitClosures*.call()
    }
}
