/*
 * Sends all root-logger output through logback to one log file per day under the given directory,
 * keeping ten days of history. The encoder and rolling policy are started before the appender,
 * which needs both in place when it starts. Each call adds a further appender to the root logger.
 */
package ru.soldalia.mtinstaller.utils

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import java.io.File
import org.slf4j.LoggerFactory

fun setupLogging(logFileDirectory: File) {
    val context = LoggerFactory.getILoggerFactory() as LoggerContext

    val fileAppender = RollingFileAppender<ILoggingEvent>()
    fileAppender.context = context
    fileAppender.name = "FILE"
    fileAppender.isAppend = true
    fileAppender.isImmediateFlush = true

    val encoder = PatternLayoutEncoder()
    encoder.context = context
    encoder.pattern = "%-12date{yyyy-MM-dd HH:mm:ss.SSS} [%-10logger] %-5level - %msg%n"
    encoder.start()

    val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
    rollingPolicy.context = context
    // The policy reads its parent appender to know which file it rolls over.
    rollingPolicy.setParent(fileAppender)
    // The %d token makes rollover daily, and maxHistory deletes files older than ten periods.
    rollingPolicy.fileNamePattern = "$logFileDirectory/%d{yyyy-MM-dd}.log"
    rollingPolicy.maxHistory = 10
    rollingPolicy.start()

    fileAppender.encoder = encoder
    fileAppender.rollingPolicy = rollingPolicy
    fileAppender.start()

    val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
    // Loggers without their own level inherit INFO, so DEBUG and TRACE events are dropped.
    rootLogger.level = Level.INFO
    rootLogger.isAdditive = false
    rootLogger.addAppender(fileAppender)
}
