package ru.soldalia.mtinstaller.data
