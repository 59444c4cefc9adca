package chat.anti.helpers
