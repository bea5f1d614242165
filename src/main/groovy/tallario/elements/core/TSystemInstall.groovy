// GORM entity of the system install; services open GORM sessions through it.
package tallario.elements.core

import grails.gorm.annotation.Entity

@Entity
class TSystemInstall {
}
