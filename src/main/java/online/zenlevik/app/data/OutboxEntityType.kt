/*
 * Entity type strings used by outbox rows and file-link parsing.
 */
package online.zenlevik.app.data

object OutboxEntityType {
    const val THING = "thing"
    const val PLACE = "place"
}
