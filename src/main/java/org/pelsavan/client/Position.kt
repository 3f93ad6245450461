package org.pelsavan.client

import org.pelsavan.client.db.Peek

/** A location fix: the queue's row without its id. */
typealias Position = Peek
