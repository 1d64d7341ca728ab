package online.zenlevik.app.data

/** Привязка вложения к сущности Zenlevik. */
object AttachmentEntityType {
  /**
   * These strings are compared exactly in AttachmentSendRules, so casing matters.
   */
  const val THING = "thing"
  const val PLACE = "place"
}
