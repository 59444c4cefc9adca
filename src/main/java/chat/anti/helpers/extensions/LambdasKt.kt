package chat.anti.helpers.extensions
