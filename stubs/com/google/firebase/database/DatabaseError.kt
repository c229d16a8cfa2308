// Stand-in for Firebase Realtime Database: a failed or refused read. The in-memory database
// never fails, so nothing makes one.
package com.google.firebase.database

class DatabaseError
