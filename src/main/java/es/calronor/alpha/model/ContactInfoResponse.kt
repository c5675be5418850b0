package es.calronor.alpha.model

/**
 * The content API's contact.json; no caller reads any of its fields.
 */
class ContactInfoResponse
