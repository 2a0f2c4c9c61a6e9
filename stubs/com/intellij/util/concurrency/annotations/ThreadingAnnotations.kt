// Stand-in for the host platform's threading annotations: they only document where a function runs.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY) annotation class RequiresEdt
@Retention(AnnotationRetention.BINARY) annotation class RequiresBackgroundThread
@Retention(AnnotationRetention.BINARY) annotation class RequiresReadLock
