package ir.melnonor.app.data

/** The profile embedded in a message as its sender: a profiles row, so the same class. */
typealias Sender = Profile
